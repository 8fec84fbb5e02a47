/*
 * Accepts call edges tagged with a test, plus always-run tests, and reports per edge how it was
 * handled.
 */
package harness.callgraph.writer;

import java.io.Closeable;
import java.io.IOException;

public interface GraphWriter extends Closeable {

    void onInitial();

    GraphWriterFeedback edge(String test, String from, String to) throws IOException;

    void alwaysRun(String test) throws IOException;
}
