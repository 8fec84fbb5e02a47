/*
 * Tests the JSON writer's buffering into a relations stream and a calls stream, and the concurrent
 * writer whose queue offers share one time budget per test. Each stream is a fresh StringWriter
 * from a supplier that copies its text into a StringBuilder only on close, so a builder grows only
 * when the writer closes a stream. That is how the assertions see each flush.
 */
package harness.callgraph.writer;

import harness.callgraph.graph.StackNode;

import java.io.StringWriter;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AbstractGraphWriterTest {

    private static final String TEST = StackNode.ofMethod("a", "T", "test", "()", true),
            RUN = StackNode.ofMethod("a", "C", "run", "()", false),
            STOP = StackNode.ofMethod("a", "D", "stop", "()", false);

    @Test
    public void bufferingFlushesAtTheBufferSize() throws Exception {
        StringBuilder relations = new StringBuilder(), calls = new StringBuilder();
        // With a buffer size of 2, edges are held until two distinct ones are buffered.
        JsonGraphWriter.Singular writer = new JsonGraphWriter.Singular(() -> into(relations), () -> into(calls), 2);

        assertEquals(GraphWriterFeedback.CONSUMED, writer.edge(TEST, TEST, RUN));
        // The same edge again is reported FILTERED and takes no buffer slot, which is why nothing
        // has been flushed yet.
        assertEquals(GraphWriterFeedback.FILTERED, writer.edge(TEST, TEST, RUN));
        assertEquals(0, relations.length() + calls.length());

        // The second distinct edge fills the buffer and flushes it, leaving two lines in each
        // stream.
        writer.edge(TEST, RUN, STOP);
        assertEquals(2, relations.toString().split("\n").length);
        assertEquals(2, calls.toString().split("\n").length);

        // alwaysRun adds a third relations line, which reaches the builder on close and ends in
        // the alwaysRun flag.
        writer.alwaysRun(TEST);
        writer.close();
        assertEquals(3, relations.toString().split("\n").length);
        assertTrue(relations.toString().endsWith("\"alwaysRun\":true}}\n"));
    }

    /**
     * Text is copied into the builder only on close, so whatever the writer has not closed stays
     * out of the assertions.
     */
    private static StringWriter into(StringBuilder target) {
        return new StringWriter() {
            @Override
            public void close() {
                target.append(this);
            }
        };
    }

    @Test
    public void cumulativeTimeoutSpendsOneBudgetOfMillisecondsPerTest() throws Exception {
        // The queue holds one item and its consumer sleeps 20 ms after each take, so offers mostly
        // wait about that long for space.
        BlockingQueue<Object> queue = new ArrayBlockingQueue<>(1);
        Thread consumer = new Thread(() -> {
            try {
                while (true) {
                    queue.take();
                    Thread.sleep(20);
                }
            } catch (InterruptedException ignored) {
                // stopped by the test
            }
        });
        consumer.start();
        try {
            // The 300 ms budget is shared by all the offers made during one test.
            AbstractGraphWriter.Concurrent writer = new AbstractGraphWriter.Concurrent.WithCumulativeTimeout(queue, 300);
            writer.onInitial();
            int consumed = 0;
            // With waits near 20 ms the budget lasts for roughly fifteen offers, and the cap of
            // 100 stops the loop if it is never spent.
            while (writer.edge(TEST, TEST, RUN) == GraphWriterFeedback.CONSUMED && consumed < 100) {
                consumed++;
            }
            assertTrue("consumed " + consumed, consumed >= 3 && consumed < 100);
            // Once spent, the budget stays spent for the test, and the next edge gets ALWAYS_RUN
            // straight away.
            assertEquals(GraphWriterFeedback.ALWAYS_RUN, writer.edge(TEST, TEST, RUN));

            // onInitial starts the next test with a fresh budget, so an edge is consumed again.
            writer.onInitial();
            assertEquals(GraphWriterFeedback.CONSUMED, writer.edge(TEST, TEST, RUN));
        } finally {
            // The interrupt ends the consumer's loop through InterruptedException, so the thread
            // does not outlive the test.
            consumer.interrupt();
        }
    }
}
