// Stand-in for the Cosmic platform's AlgoX job session, run in process (stub-internal).
package kd.bos.algox.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.impl.Sources;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;

// The pipelines run as they are declared, so commit has nothing left to run; outputs are kept by id.
public class JobSessionImpl implements JobSession {
    private final String name;
    private final Map<String, DataSet> outputs = new ConcurrentHashMap<>();

    public JobSessionImpl(String name) {
        this.name = name;
    }

    void put(String outputId, DataSet ds) {
        outputs.put(outputId, ds.copy());
    }

    public DataSetX fromInput(Input input) {
        return new DataSetXImpl(this, Sources.read(input));
    }

    /**
     * This never times out, while on the platform commit runs the job.
     */
    public void commit(long timeout, TimeUnit unit) {
    }

    public DataSet readDataSet(String outputId) {
        DataSet ds = outputs.get(outputId);
        if (ds == null) {
            throw new AlgoException("job " + name + " has no output " + outputId);
        }
        return ds.copy();
    }
}
