// Stand-in for the Cosmic platform's kd.bos.dlock.DLock (written from this project's callers).
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/** A lock keyed by name, shared by the whole process; close() releases what this handle took. */
public class DLock implements AutoCloseable {

    private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

    private final ReentrantLock lock;
    private final String description;
    private int holds;

    private DLock(String key, String description) {
        this.lock = LOCKS.computeIfAbsent(key, k -> new ReentrantLock());
        this.description = description;
    }

    public static DLock create(String key, String description) {
        return new DLock(key, description);
    }

    public void lock() {
        lock.lock();
        holds++;
    }

    public boolean tryLock() {
        if (lock.tryLock()) {
            holds++;
            return true;
        }
        return false;
    }

    public void unlock() {
        if (holds > 0) {
            holds--;
            lock.unlock();
        }
    }

    @Override
    public void close() {
        while (holds > 0) {
            unlock();
        }
    }

    @Override
    public String toString() {
        return description;
    }
}
