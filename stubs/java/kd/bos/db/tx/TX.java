// Stand-in for the Cosmic platform's kd.bos.db.tx.TX (written from this project's callers).
package kd.bos.db.tx;

public final class TX {
    private TX() {
    }

    // joins the current transaction or starts one
    public static TXHandle required() {
        throw new UnsupportedOperationException("data layer: see issue 3");
    }

    // always starts a transaction of its own
    public static TXHandle requiresNew() {
        throw new UnsupportedOperationException("data layer: see issue 3");
    }

    public static TXHandle requiresNew(String name) {
        throw new UnsupportedOperationException("data layer: see issue 3");
    }
}
