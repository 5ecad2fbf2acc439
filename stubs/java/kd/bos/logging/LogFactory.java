// Stand-in for the Cosmic platform's kd.bos.logging.LogFactory (written from this project's callers).
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Gives loggers that write to java.util.logging. */
public class LogFactory {

    public static Log getLog(Class<?> cls) {
        return new JulLog(Logger.getLogger(cls.getName()));
    }

    private static final class JulLog implements Log {
        private final Logger logger;

        JulLog(Logger logger) {
            this.logger = logger;
        }

        @Override
        public void info(String msg) {
            logger.log(Level.INFO, msg);
        }

        @Override
        public void info(String format, Object... args) {
            log(Level.INFO, format, args);
        }

        @Override
        public void error(String msg) {
            logger.log(Level.SEVERE, msg);
        }

        @Override
        public void error(Throwable t) {
            logger.log(Level.SEVERE, String.valueOf(t.getMessage()), t);
        }

        @Override
        public void error(String msg, Throwable t) {
            logger.log(Level.SEVERE, msg, t);
        }

        @Override
        public void error(String format, Object... args) {
            log(Level.SEVERE, format, args);
        }

        private void log(Level level, String format, Object[] args) {
            if (!logger.isLoggable(level)) {
                return;
            }
            Throwable thrown = args != null && args.length > 0 && args[args.length - 1] instanceof Throwable
                    ? (Throwable) args[args.length - 1] : null;
            StringBuilder sb = new StringBuilder();
            int argIdx = 0;
            int from = 0;
            int at;
            while ((at = format.indexOf("{}", from)) >= 0) {
                sb.append(format, from, at);
                sb.append(args != null && argIdx < args.length ? String.valueOf(args[argIdx++]) : "{}");
                from = at + 2;
            }
            sb.append(format.substring(from));
            logger.log(level, sb.toString(), thrown);
        }
    }
}
