// Stand-in for the Cosmic platform's kd.bos.algo.Input (written from this project's callers).
package kd.bos.algo;

import java.io.Serializable;

// A source of rows for Algo.createDataSet and JobSession.fromInput.
public interface Input extends Serializable {
}
