// Stand-in for the Cosmic platform's kd.bos.logging.Log (written from this project's callers).
package kd.bos.logging;

/** Logger; messages may hold {} placeholders filled from the arguments in order. */
public interface Log {

    void info(String msg);

    void info(String format, Object... args);

    void error(String msg);

    void error(Throwable t);

    void error(String msg, Throwable t);

    void error(String format, Object... args);
}
