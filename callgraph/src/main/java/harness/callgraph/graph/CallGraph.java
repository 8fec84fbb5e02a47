package harness.callgraph.graph;

import harness.callgraph.writer.GraphWriter;
import harness.callgraph.writer.GraphWriterFeedback;
import harness.callgraph.writer.Target;

import java.io.Closeable;
import java.io.IOException;

public class CallGraph implements Closeable {

    /**
     * The empty string marks the outermost test frame; afterMethod treats an empty previous parent
     * as the end of the test scope, so no ordinary node may ever be empty.
     */
    static final String INITIAL = "";

    /**
     * ALWAYS_RUN is negative so it can never equal a counted invocation total; NO_THRESHOLD of
     * zero disables counting and is also the reset value of count.
     */
    static final int ALWAYS_RUN = -1, NO_THRESHOLD = 0;

    /**
     * The writer to which this graph invokes events.
     */
    private final GraphWriter writer;

    /**
     * The current test or {@code null} if this thread is not currently running a test.
     */
    String test;

    /**
     * The last methods that was invoked inside the test or {@code null} if no method has been invoked.
     */
    String parent;

    /**
     * If this value is set to {@link CallGraph#ALWAYS_RUN}, this graph was marked as always run. Other values indicate
     * a count of observed invocations.
     */
    int count;

    /**
     * Creates a call graph.
     *
     * @param target The recorded target.
     */
    CallGraph(Target.Resolved target) {
        writer = target.writer();
    }

    /**
     * Implements the instrumented {@code StackNode} instrumentation before a method is invoked.
     *
     * @param node      The method that is invoked.
     * @param threshold The current threshold above which no more method invocations should be recorded.
     * @return The previous parent.
     * @throws IOException If an error occurs when writing to the target file.
     */
    public String beforeMethod(String node, int threshold) throws IOException {
        // Once count reaches ALWAYS_RUN, no further edges are written for the test, and null tells
        // the exit advice to skip afterMethod.
        if (test != null) {
            if (count == ALWAYS_RUN) {
                return null;
            } else if (threshold != NO_THRESHOLD && ++count >= threshold) {
                count = ALWAYS_RUN;
                return null;
            }
        }
        // Only a test node opens a scope, and only when no test is active, so nested test methods
        // are recorded as ordinary edges.
        if (test == null && StackNode.isTest(node)) {
            parent = node;
            test = node;
            writer.onInitial();
            return INITIAL;
        } else if (test != null) {
            String top = parent;
            GraphWriterFeedback feedback = writer.edge(test, top, node);
            if (feedback == GraphWriterFeedback.ALWAYS_RUN) {
                count = ALWAYS_RUN;
                return null;
            } else if (threshold != NO_THRESHOLD && feedback == GraphWriterFeedback.FILTERED) {
                count--;
            }
            parent = node;
            // Returning the old parent lets afterMethod restore it when this call exits, keeping
            // parent in step with the stack.
            return top;
        } else {
            return null;
        }
    }

    /**
     * Implements the instrumented {@code StackNode} after a method is invoked.
     *
     * @param top The value indicating what was previously set as a parent.
     * @throws IOException If an I/O error occurs.
     */
    public void afterMethod(String top) throws IOException {
        // top is never null here because the advice only calls exit with a non-null value.
        if (top.isEmpty()) { // Is initial.
            if (count == ALWAYS_RUN) {
                // The always-run mark is reported once, when the outermost test frame exits,
                // before the state is reset.
                writer.alwaysRun(test);
            }
            parent = null;
            test = null;
            count = NO_THRESHOLD;
        } else if (test != null) {
            parent = top;
        }
    }

    /**
     * Announces the current {@code StackNode} without affecting the current parent node.
     *
     * @param node The node to announce.
     * @throws IOException If an I/O error occurs.
     */
    public void announce(String node) throws IOException {
        // Announcements add an edge from the current parent without changing it, so they do not
        // nest; as in beforeMethod, none is written once the test is always-run.
        if (test != null && count != ALWAYS_RUN
                && writer.edge(test, parent, node) == GraphWriterFeedback.ALWAYS_RUN) {
            count = ALWAYS_RUN;
        }
    }

    /**
     * Marks this test as unconditionally run.
     */
    public void alwaysRun() {
        if (test != null) {
            count = ALWAYS_RUN;
        }
    }

    @Override
    public void close() throws IOException {
        writer.close();
    }
}
