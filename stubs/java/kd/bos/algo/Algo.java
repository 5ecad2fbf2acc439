// Stand-in for the Cosmic platform's kd.bos.algo.Algo (written from this project's callers).
package kd.bos.algo;

import java.util.Iterator;

// Entry to the algo engine under a caller-chosen key.
public class Algo {
    private final String name;

    protected Algo(String name) {
        this.name = name;
    }

    public static Algo create(String name) {
        return new Algo(name);
    }

    public static CachedDataSet getCacheDataSet(String cacheId) {
        throw new UnsupportedOperationException("data layer: see issue 3");
    }

    public DataSet createDataSet(Iterator<Object[]> rows, RowMeta rowMeta) {
        throw new UnsupportedOperationException("data layer: see issue 3");
    }

    public DataSet createDataSet(Input... inputs) {
        throw new UnsupportedOperationException("data layer: see issue 3");
    }
}
