/*
 * Discards everything: edges are reported as filtered, and always-run and close calls are ignored,
 * so nothing is written.
 */
package harness.callgraph.writer;

public class NoneWriter extends AbstractGraphWriter {

    @Override
    public GraphWriterFeedback edge(String test, String from, String to) {
        return GraphWriterFeedback.FILTERED;
    }

    @Override
    public void alwaysRun(String test) {
        /* do nothing */
    }

    @Override
    public void close() {
        /* do nothing */
    }
}
