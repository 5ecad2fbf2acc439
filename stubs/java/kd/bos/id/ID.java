// Stand-in for the Cosmic platform's kd.bos.id.ID (written from this project's callers).
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

/** Unique ids from an in-process sequence seeded by the start time. */
public class ID {

    private static final AtomicLong SEQ = new AtomicLong(System.currentTimeMillis() << 12);

    public static long genLongId() {
        return SEQ.incrementAndGet();
    }

    public static String genStringId() {
        return Long.toString(genLongId(), 36).toUpperCase();
    }
}
