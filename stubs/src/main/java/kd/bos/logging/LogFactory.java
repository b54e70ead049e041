// Stand-in for the host's LogFactory: gives a Log that writes to java.util.logging under the class name.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return new JulLog(Logger.getLogger(type.getName()));
    }

    private static final class JulLog implements Log {
        private final Logger logger;

        JulLog(Logger logger) {
            this.logger = logger;
        }

        @Override
        public void info(String msg) {
            write(Level.INFO, msg, null);
        }

        @Override
        public void info(String format, Object... args) {
            log(Level.INFO, format, args);
        }

        @Override
        public void error(String msg) {
            write(Level.SEVERE, msg, null);
        }

        @Override
        public void error(String format, Object... args) {
            log(Level.SEVERE, format, args);
        }

        @Override
        public void error(String msg, Throwable t) {
            write(Level.SEVERE, msg, t);
        }

        @Override
        public void debug(String msg) {
            write(Level.FINE, msg, null);
        }

        // Records carry the logger's class name as their source.
        private void write(Level level, String msg, Throwable thrown) {
            logger.logp(level, logger.getName(), null, msg, thrown);
        }

        // Fills the {} placeholders in order; a Throwable left over at the end is logged with its trace.
        private void log(Level level, String format, Object[] args) {
            if (!logger.isLoggable(level)) {
                return;
            }
            StringBuilder sb = new StringBuilder();
            int used = 0;
            int from = 0;
            String text = String.valueOf(format);
            int at;
            while (args != null && used < args.length && (at = text.indexOf("{}", from)) >= 0) {
                sb.append(text, from, at).append(args[used++]);
                from = at + 2;
            }
            sb.append(text.substring(from));
            Throwable thrown = null;
            if (args != null && used < args.length && args[args.length - 1] instanceof Throwable) {
                thrown = (Throwable) args[args.length - 1];
            }
            write(level, sb.toString(), thrown);
        }
    }
}
