/*
 * Edge outcome: new data kept, only duplicates seen, or not queued.
 */
package harness.callgraph.writer;

public enum GraphWriterFeedback {

    CONSUMED,
    FILTERED,
    ALWAYS_RUN
}
