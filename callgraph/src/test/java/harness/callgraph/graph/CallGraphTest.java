/*
 * Drives CallGraph's beforeMethod/afterMethod pairs against a recording GraphWriter to see when
 * edges reach the writer and when a test is marked always-run. The writer replies with the mutable
 * feedback field, so a test can switch what each edge call returns mid-run. What afterMethod takes
 * is the value that beforeMethod returned, and "" ends the current test.
 */
package harness.callgraph.graph;

import harness.callgraph.writer.GraphWriter;
import harness.callgraph.writer.GraphWriterFeedback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class CallGraphTest {

    private static final String TEST = StackNode.ofMethod("a", "T", "test", "()", true),
            RUN = StackNode.ofMethod("a", "C", "run", "()", false);

    private final List<String> written = new ArrayList<>();

    private GraphWriterFeedback feedback = GraphWriterFeedback.CONSUMED;

    private final CallGraph graph = new CallGraph(() -> new GraphWriter() {
        @Override
        public void onInitial() {
            written.add("initial");
        }

        @Override
        public GraphWriterFeedback edge(String test, String from, String to) {
            written.add(StackNode.getClassName(from) + ">" + StackNode.getClassName(to));
            return feedback;
        }

        @Override
        public void alwaysRun(String test) {
            written.add("alwaysRun " + StackNode.getClassName(test));
        }

        @Override
        public void close() {
            /* do nothing */
        }
    });

    @Test
    public void thresholdMarksTheTestAlwaysRunAndResetsForTheNext() throws Exception {
        // Entering a test returns the empty string and calls onInitial on the writer, which is the
        // first "initial" in the expected list.
        assertEquals("", graph.beforeMethod(TEST, 3));
        graph.afterMethod(graph.beforeMethod(RUN, 3));
        // After these three edges with threshold 3, one of them FILTERED, the writer has been told
        // alwaysRun and later calls return null.
        feedback = GraphWriterFeedback.FILTERED;
        graph.afterMethod(graph.beforeMethod(RUN, 3));
        feedback = GraphWriterFeedback.CONSUMED;
        graph.afterMethod(graph.beforeMethod(RUN, 3));
        // Once the test is marked, calls inside it return null and reach the writer no more, so no
        // fourth T>C appears.
        assertNull(graph.beforeMethod(RUN, 3));
        assertNull(graph.beforeMethod(RUN, 3));
        graph.afterMethod("");

        // The next test starts its count again: its single edge is written and the test is not
        // marked.
        graph.beforeMethod(TEST, 3);
        graph.afterMethod(graph.beforeMethod(RUN, 3));
        graph.afterMethod("");

        assertEquals(Arrays.asList("initial", "T>C", "T>C", "T>C", "alwaysRun T", "initial", "T>C"), written);
    }

    @Test
    public void alwaysRunFeedbackAndCallsMarkOnlyTheCurrentTest() throws Exception {
        // With no test running, alwaysRun writes nothing and a call returns null without producing
        // an edge.
        graph.alwaysRun();
        assertNull(graph.beforeMethod(RUN, 0));

        graph.beforeMethod(TEST, 0);
        // A test entered inside another becomes an edge T>T rather than a new test, so onInitial
        // is not called again.
        String top = graph.beforeMethod(TEST, 0);
        graph.afterMethod(graph.beforeMethod(RUN, 0));
        graph.afterMethod(top);
        // This marks the outer test, which is still current after the inner one returned.
        graph.alwaysRun();
        graph.afterMethod("");

        graph.beforeMethod(TEST, 0);
        // An ALWAYS_RUN reply marks the test at once: the edge is written, alwaysRun follows, and
        // this very call returns null.
        feedback = GraphWriterFeedback.ALWAYS_RUN;
        assertNull(graph.beforeMethod(RUN, 0));
        graph.afterMethod("");

        assertEquals(Arrays.asList("initial", "T>T", "T>C", "alwaysRun T", "initial", "T>C", "alwaysRun T"), written);
    }
}
