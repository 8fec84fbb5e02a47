/*
 * Writes log output to the console: a level above 2 goes to standard output and anything else to
 * standard error, so level 3 reaches System.out and level 2 reaches System.err.
 */
package harness.callgraph.logger;

public class ConsoleTarget implements LogTarget {

    @Override
    public void print(String message, int level) {
        if (level > 2) {
            System.out.print(message);
        } else {
            System.err.print(message);
        }
    }

    @Override
    public void printTrace(Throwable t, int level) {
        if (level > 2) {
            t.printStackTrace(System.out);
        } else {
            t.printStackTrace(System.err);
        }
    }

    @Override
    public void flush() {
        /* do nothing */
    }

    @Override
    public void close() {
        /* do nothing */
    }
}
