// Stand-in for the Cosmic platform's kd.bos.algo.AlgoException (written from this project's callers).
package kd.bos.algo;

public class AlgoException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public AlgoException(String message) {
        super(message);
    }
}
