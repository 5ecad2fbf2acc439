// Stand-in for the Cosmic platform's kd.bos.db.tx.TX (written from this project's callers).
package kd.bos.db.tx;

import kd.bos.orm.impl.Database;

// A transaction is a connection of the thread's own (kd.bos.orm.impl.Database.begin): what the scope writes is
// committed when it closes, or undone when markRollback was called in it or in a scope that joined it.
public final class TX {
    private TX() {
    }

    private static final class Scope implements TXHandle {
        private final Scope joined;
        private boolean rollback;
        private boolean closed;

        Scope(Scope joined) {
            this.joined = joined;
            if (joined == null) {
                Database.begin();
            }
        }

        public void markRollback() {
            (joined != null ? joined : this).rollback = true;
        }

        public void close() {
            if (!closed) {
                closed = true;
                if (joined == null) {
                    OPEN.get().removeLast();
                    Database.end(!rollback);
                }
            }
        }
    }

    private static final ThreadLocal<java.util.Deque<Scope>> OPEN = ThreadLocal.withInitial(java.util.ArrayDeque::new);

    private static TXHandle begin(boolean joinCurrent) {
        Scope current = OPEN.get().peekLast();
        if (joinCurrent && current != null) {
            return new Scope(current);
        }
        Scope scope = new Scope(null);
        OPEN.get().addLast(scope);
        return scope;
    }

    // joins the current transaction or starts one
    public static TXHandle required() {
        return begin(true);
    }

    // always starts a transaction of its own
    public static TXHandle requiresNew() {
        return begin(false);
    }

    public static TXHandle requiresNew(String name) {
        return begin(false);
    }
}
