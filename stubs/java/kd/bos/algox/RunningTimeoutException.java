// Stand-in for the Cosmic platform's kd.bos.algox.RunningTimeoutException (written from this project's callers).
package kd.bos.algox;

public class RunningTimeoutException extends RuntimeException {
    private static final long serialVersionUID = 1L;
}
