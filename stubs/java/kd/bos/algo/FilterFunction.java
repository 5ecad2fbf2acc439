// Stand-in for the Cosmic platform's kd.bos.algo.FilterFunction (written from this project's callers).
package kd.bos.algo;

import java.io.Serializable;

public interface FilterFunction extends Serializable {
    boolean test(Row row);
}
