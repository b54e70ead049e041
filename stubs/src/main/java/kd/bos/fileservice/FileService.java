// Stand-in for the host's FileService: files kept in a local folder (system property fileservice.root, default a temp folder).
package kd.bos.fileservice;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class FileService {
    private final Path root;

    FileService(Path root) {
        this.root = root;
    }

    private Path resolve(String path) {
        return root.resolve(path.startsWith("/") ? path.substring(1) : path).normalize();
    }

    public boolean exists(String path) {
        return path != null && Files.isRegularFile(resolve(path));
    }

    public void delete(String path) {
        try {
            Files.deleteIfExists(resolve(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Stores a file under the path and returns the path. */
    public String upload(String path, byte[] content) {
        try {
            Path target = resolve(path);
            Files.createDirectories(target.getParent());
            Files.write(target, content);
            return path;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static Path rootFolder(String name) {
        return Paths.get(System.getProperty("fileservice.root", System.getProperty("java.io.tmpdir") + "/bos-files"), name);
    }
}
