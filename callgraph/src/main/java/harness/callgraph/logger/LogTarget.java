/*
 * A closeable sink for levelled log messages and stack traces that can also be flushed.
 */
package harness.callgraph.logger;

import java.io.Closeable;
import java.io.IOException;

public interface LogTarget extends Closeable {
    void print(String message, int level) throws IOException;

    void printTrace(Throwable t, int level) throws IOException;

    void flush() throws IOException;
}
