// Stand-in for the Cosmic platform's kd.bos.algox.CommitTimeoutException (written from this project's callers).
package kd.bos.algox;

public class CommitTimeoutException extends RuntimeException {
    private static final long serialVersionUID = 1L;
}
