// Stand-in for the host's ThreadPools: runs each task at once in the caller's thread and logs what it throws.
package kd.bos.threads;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ThreadPools {

    private static final Log LOG = LogFactory.getLog(ThreadPools.class);

    public static void executeOnce(String name, Runnable task) {
        try {
            // This runs synchronously, unlike the platform, which hands the task to a pool.
            task.run();
        } catch (RuntimeException e) {
            LOG.error("task " + name + " failed", e);
        }
    }

    // The caller's thread already carries the request context, so this is the same as executeOnce.
    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        executeOnce(name, task);
    }
}
