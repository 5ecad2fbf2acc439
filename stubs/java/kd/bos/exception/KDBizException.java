// Stand-in for the Cosmic platform's kd.bos.exception.KDBizException (written from this project's callers).
package kd.bos.exception;

/** A business error shown to the user. */
public class KDBizException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }
}
