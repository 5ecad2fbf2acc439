// Stand-in for the Cosmic platform's kd.bos.algo.Algo (written from this project's callers).
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.impl.MemDataSet;
import kd.bos.algo.impl.Sources;

// Entry to the algo engine under a caller-chosen key.
public class Algo {
    private final String name;

    protected Algo(String name) {
        this.name = name;
    }

    public static Algo create(String name) {
        return new Algo(name);
    }

    // rows parked by kd.bos.algo.impl.Sources.cache(DataSet), which returned the id
    public static CachedDataSet getCacheDataSet(String cacheId) {
        return (algo, close) -> Sources.cached(cacheId);
    }

    public DataSet createDataSet(Iterator<Object[]> rows, RowMeta rowMeta) {
        List<Object[]> list = new ArrayList<>();
        while (rows.hasNext()) {
            list.add(rows.next().clone());
        }
        return new MemDataSet(rowMeta, list);
    }

    public DataSet createDataSet(Input... inputs) {
        return Sources.read(inputs);
    }
}
