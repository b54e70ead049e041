// Stand-in for the host's DLock: a JVM-wide lock per key (a ReentrantLock kept in a map).
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class DLock implements AutoCloseable {

    private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

    private final ReentrantLock lock;
    private int held;

    private DLock(ReentrantLock lock) {
        this.lock = lock;
    }

    public static DLock create(String key) {
        return new DLock(LOCKS.computeIfAbsent(key, k -> new ReentrantLock()));
    }

    public void lock() {
        lock.lock();
        held++;
    }

    // Releases every hold this DLock took; closing an unlocked DLock does nothing.
    @Override
    public void close() {
        while (held > 0) {
            lock.unlock();
            held--;
        }
    }
}
