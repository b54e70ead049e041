// Stand-in for the host's ImportLogger: collects the messages and the failure count of an import.
package kd.bos.entity.plugin;

import java.util.LinkedHashMap;
import java.util.Map;

public class ImportLogger {
    private final Map<Integer, String> messages = new LinkedHashMap<>();
    private int failed;

    public ImportLogger log(int rowIndex, String msg) {
        messages.merge(rowIndex, msg, (a, b) -> a + "\n" + b);
        return this;
    }

    public ImportLogger fail() {
        failed++;
        return this;
    }

    public Map<Integer, String> getMessages() {
        return messages;
    }

    public int getFailed() {
        return failed;
    }
}
