package harness.callgraph.logger;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Formats one line per message and hands it to every target; levels are 1 error, 2 warn, 3 info
 * and 4 debug, and a message above the configured level is dropped.
 */
public class Logger {

    private static final String[] LEVELS = {"", "ERROR", "WARN", "INFO", "DEBUG"};

    private final String name;

    private final int level;

    private final List<LogTarget> targets;

    public Logger(String name, int level, List<LogTarget> targets) {
        this.name = name;
        this.level = level;
        this.targets = targets;
    }

    public void error(String message, Object... arguments) {
        log(1, message, arguments);
    }

    public void warn(String message, Object... arguments) {
        log(2, message, arguments);
    }

    public void info(String message, Object... arguments) {
        log(3, message, arguments);
    }

    public void debug(String message, Object... arguments) {
        log(4, message, arguments);
    }

    /**
     * Each "{}" takes the next argument in turn; a Throwable left after the placeholders is
     * printed as a stack trace below the line.
     */
    private synchronized void log(int level, String message, Object... arguments) {
        if (level > this.level) {
            return;
        }
        StringBuilder line = new StringBuilder()
                .append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()))
                .append(' ').append(LEVELS[level])
                .append(" [").append(name).append("] ");
        int argument = 0, from = 0, index;
        while ((index = message.indexOf("{}", from)) != -1 && argument < arguments.length) {
            line.append(message, from, index).append(arguments[argument++]);
            from = index + 2;
        }
        line.append(message, from, message.length()).append('\n');
        Throwable trace = argument < arguments.length && arguments[arguments.length - 1] instanceof Throwable
                ? (Throwable) arguments[arguments.length - 1]
                : null;
        for (LogTarget target : targets) {
            try {
                target.print(line.toString(), level);
                if (trace != null) {
                    target.printTrace(trace, level);
                }
                target.flush();
            } catch (IOException ignored) {
                // A failing target must not reach the traced code.
            }
        }
    }
}
