// Stand-in for the Cosmic platform's kd.bos.algo.output.DataSetOutput (written from this project's callers).
package kd.bos.algo.output;

import java.io.Serializable;
import java.util.UUID;

import kd.bos.algo.RowMeta;

// Target of a DataSetX job; the session hands the rows back through readDataSet(getId()).
public class DataSetOutput implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String id = UUID.randomUUID().toString();
    private final RowMeta rowMeta;

    public DataSetOutput(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public String getId() {
        return id;
    }
}
