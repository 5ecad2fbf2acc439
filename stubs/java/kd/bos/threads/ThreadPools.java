// Stand-in for the Cosmic platform's kd.bos.threads.ThreadPools (written from this project's callers).
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/** Runs one-off background work on a shared executor of daemon threads; awaitIdle waits for all of it. */
public class ThreadPools {

    private static final Log logger = LogFactory.getLog(ThreadPools.class);
    private static final AtomicInteger COUNT = new AtomicInteger();
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "kd-threadpools-" + COUNT.incrementAndGet());
        t.setDaemon(true);
        return t;
    });

    private static final Object LOCK = new Object();
    private static int running;

    public static void executeOnce(String name, Runnable task) {
        EXECUTOR.execute(tracked(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                logger.error("Task " + name + " failed", e);
            }
        }));
    }

    /** The task, counted as running from now until it ends (for awaitIdle). */
    public static Runnable tracked(Runnable task) {
        synchronized (LOCK) {
            running++;
        }
        return () -> {
            try {
                task.run();
            } finally {
                synchronized (LOCK) {
                    running--;
                    LOCK.notifyAll();
                }
            }
        };
    }

    /** Waits until all background work started here (and the jobs JobClient runs) has ended. */
    public static void awaitIdle() throws InterruptedException {
        synchronized (LOCK) {
            while (running > 0) {
                LOCK.wait();
            }
        }
    }
}
