// Stand-in for the Cosmic platform's kd.bos.algox.JobSession (written from this project's callers).
package kd.bos.algox;

import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;

// A batch job: DataSetX pipelines are declared from inputs, run by commit, and read back by output id.
public interface JobSession {
    DataSetX fromInput(Input input);

    void commit(long timeout, TimeUnit unit);

    DataSet readDataSet(String outputId);
}
