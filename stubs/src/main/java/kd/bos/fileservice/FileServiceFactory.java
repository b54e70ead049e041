// Stand-in for the host's FileServiceFactory: the image file service, a local folder.
package kd.bos.fileservice;

public class FileServiceFactory {
    public static FileService getImageFileService() {
        return new FileService(FileService.rootFolder("images"));
    }
}
