// Stand-in for the Cosmic platform's kd.bos.db.tx.TX (written from this project's callers).
package kd.bos.db.tx;

// The stand-in database is one shared auto-commit connection used by all threads, so a scope does not
// commit or roll back: each statement is committed as it runs, and markRollback is only recorded.
public final class TX {
    private TX() {
    }

    private static TXHandle scope() {
        return new TXHandle() {
            private boolean rollback;

            public void markRollback() {
                rollback = true;
            }

            public void close() {
            }

            @Override
            public String toString() {
                return rollback ? "TX(rollback marked)" : "TX";
            }
        };
    }

    // joins the current transaction or starts one
    public static TXHandle required() {
        return scope();
    }

    // always starts a transaction of its own
    public static TXHandle requiresNew() {
        return scope();
    }

    public static TXHandle requiresNew(String name) {
        return scope();
    }
}
