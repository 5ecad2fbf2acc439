// Stand-in for the Cosmic platform's kd.bos.db.tx.TXHandle (written from this project's callers).
package kd.bos.db.tx;

// An open transaction scope: close commits it unless markRollback was called.
public interface TXHandle extends AutoCloseable {
    void markRollback();

    @Override
    void close();
}
