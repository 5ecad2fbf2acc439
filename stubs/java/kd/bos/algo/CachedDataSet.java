// Stand-in for the Cosmic platform's kd.bos.algo.CachedDataSet (written from this project's callers).
package kd.bos.algo;

// Rows parked in the cache by another service, reached through the cache id it returned.
public interface CachedDataSet {
    DataSet toDataSet(Algo algo, boolean close);
}
