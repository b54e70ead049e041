// Stand-in for the host's LogServiceHelper: the application log, kept in memory.
package kd.bos.servicehelper.log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.log.api.AppLogInfo;

public class LogServiceHelper {
    private static final List<AppLogInfo> LOGS = Collections.synchronizedList(new ArrayList<>());

    public static void addLog(AppLogInfo log) {
        LOGS.add(log);
    }

    public static void addBatchLog(List<AppLogInfo> logs) {
        LOGS.addAll(logs);
    }

    /** The entries logged so far. */
    public static List<AppLogInfo> getLogs() {
        return new ArrayList<>(LOGS);
    }
}
