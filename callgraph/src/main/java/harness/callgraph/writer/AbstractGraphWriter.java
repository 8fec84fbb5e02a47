/*
 * Turns call edges and always-run tests into records and routes them to output files, either
 * directly or through a queue. Each edge becomes a Relation of its target node and test, plus a
 * Call of two node hashes. Buffering keeps distinct records in memory and flushes them at a size
 * limit and on close, and Singular sends those flushes to a pair of appending files. Concurrent
 * and ConcurrentBuffering put records on a BlockingQueue instead. A HandlerThread drains that
 * queue on its own thread until close enqueues a stop marker and waits for it.
 */
package harness.callgraph.writer;

import harness.callgraph.graph.StackNode;
import harness.callgraph.logger.Logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public abstract class AbstractGraphWriter implements GraphWriter {

    /**
     * This is the default for writers with no per-run state; WithCumulativeTimeout overrides it to
     * restart its time budget.
     */
    @Override
    public void onInitial() {
        /* do nothing */
    }

    /**
     * Compares by both fields, so sets drop repeated pairs; both must be non-null because equals
     * and hashCode dereference them. Edges store their target node as source.
     */
    protected static class Relation {
        protected final String source;
        protected final String test;

        protected Relation(String source, String test) {
            this.source = source;
            this.test = test;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Relation relation = (Relation) o;
            if (!source.equals(relation.source)) return false;
            return test.equals(relation.test);
        }

        @Override
        public int hashCode() {
            int result = source.hashCode();
            return 31 * result + test.hashCode();
        }
    }

    protected static class Call {
        final int from, to;

        protected Call(int from, int to) {
            this.from = from;
            this.to = to;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Call call = (Call) o;
            if (from != call.from) return false;
            return to == call.to;
        }

        @Override
        public int hashCode() {
            // For from 5 and to 7 this gives 31 * 5 + 7 = 162, while Call(7, 5) gives 222, so
            // reversed edges are distinct keys.
            int result = from;
            return 31 * result + to;
        }
    }

    /**
     * Hands each kind of record to its flush hook when the collection reaches exactly the buffer
     * size, then clears it after the hook returns. With a buffer of zero or less the size never
     * matches, so records are flushed only by close.
     */
    protected abstract static class Buffering extends AbstractGraphWriter {

        private final int buffer;

        protected final Set<Relation> relations = new HashSet<Relation>();
        protected final Set<Call> calls = new HashSet<Call>();
        /**
         * This is a list, not a set, so add always succeeds and a test reported twice is stored
         * and flushed twice.
         */
        protected final Collection<String> alwaysRun = new ArrayList<String>();

        protected Buffering(int buffer) {
            this.buffer = buffer;
        }

        @Override
        public GraphWriterFeedback edge(String test, String from, String to) throws IOException {
            boolean newRelations;
            // Only a newly added pair counts toward the limit: with buffer 3, the third distinct
            // pair triggers onFlushRelations and the set is emptied.
            if ((newRelations = relations.add(new Relation(to, test)))
                    && relations.size() == buffer) {
                onFlushRelations();
                relations.clear();
            }
            boolean newCalls;
            // The call set fills on its own schedule, and a record seen again after a flush
            // cleared its set counts as new.
            if ((newCalls = calls.add(new Call(StackNode.domainHashCode(from, false), StackNode.domainHashCode(to, false)))) && calls.size() == buffer) {
                onFlushCalls();
                calls.clear();
            }
            // Returns CONSUMED if either record was new, and FILTERED only when both were already
            // buffered.
            return newRelations || newCalls ? GraphWriterFeedback.CONSUMED : GraphWriterFeedback.FILTERED;
        }

        @Override
        public void alwaysRun(String test) throws IOException {
            if (alwaysRun.add(test) && alwaysRun.size() == buffer) {
                onFlushAlwaysRun();
                alwaysRun.clear();
            }
        }

        /**
         * Writes out partial buffers; empty collections are skipped, so no hook runs with nothing
         * to write.
         */
        @Override
        public void close() throws IOException {
            if (!relations.isEmpty()) {
                onFlushRelations();
            }
            if (!calls.isEmpty()) {
                onFlushCalls();
            }
            if (!alwaysRun.isEmpty()) {
                onFlushAlwaysRun();
            }
        }

        protected abstract void onFlushRelations() throws IOException;

        protected abstract void onFlushCalls() throws IOException;

        protected abstract void onFlushAlwaysRun() throws IOException;
    }

    /**
     * Opens a fresh writer for each flush and closes it straight after, so nothing stays open
     * between flushes.
     */
    protected abstract static class Singular extends Buffering {

        private final WriterGenerator relationsGenerator, callsGenerator;

        protected Singular(File directory, int buffer) {
            super(buffer);
            // One random UUID names both files and pairs them, as in coverage-<uid>.json and
            // calls-<uid>.csv.
            UUID uid = UUID.randomUUID();
            File relations = new File(directory, "coverage-" + uid + ".json");
            // Append mode makes every flush add to the end of the file rather than replace it; the
            // text is UTF-8.
            relationsGenerator = () -> new BufferedWriter(new OutputStreamWriter(new FileOutputStream(relations, true), StandardCharsets.UTF_8));
            File calls = new File(directory, "calls-" + uid + ".csv");
            callsGenerator = () -> new BufferedWriter(new OutputStreamWriter(new FileOutputStream(calls, true), StandardCharsets.UTF_8));
        }

        protected Singular(WriterGenerator relationsGenerator,
                           WriterGenerator callsGenerator,
                           int buffer) {
            super(buffer);
            this.relationsGenerator = relationsGenerator;
            this.callsGenerator = callsGenerator;
        }

        @Override
        protected void onFlushRelations() throws IOException {
            try (Writer writer = relationsGenerator.open()) {
                onFlushRelations(writer);
            }
        }

        @Override
        protected void onFlushCalls() throws IOException {
            try (Writer writer = callsGenerator.open()) {
                onFlushCalls(writer);
            }
        }

        @Override
        protected void onFlushAlwaysRun() throws IOException {
            // Uses the relations generator, so always-run tests land in the same file as
            // relations.
            try (Writer writer = relationsGenerator.open()) {
                onFlushAlwaysRun(writer);
            }
        }

        protected abstract void onFlushRelations(Writer writer) throws IOException;

        protected abstract void onFlushCalls(Writer writer) throws IOException;

        protected abstract void onFlushAlwaysRun(Writer writer) throws IOException;
    }

    /**
     * Writes nothing itself: it places records on the queue for a consumer and reports whether
     * they got there. The timeout is in milliseconds, and zero means wait without limit.
     */
    public abstract static class Concurrent extends AbstractGraphWriter {
        private final BlockingQueue<Object> queue;

        final int timeout;

        protected Concurrent(BlockingQueue<Object> queue, int timeout) {
            this.queue = queue;
            this.timeout = timeout;
        }

        /**
         * Because of &&, the Call is queued only after the Relation was. Any failure, whether a
         * timeout or an interrupt, reports ALWAYS_RUN; if the relation was queued but the call
         * timed out, the relation stays on the queue.
         */
        GraphWriterFeedback edge(String test, String from, String to, int timeout) {
            if (addToQueue(queue, new Relation(to, test), timeout)
                    && addToQueue(queue, new Call(StackNode.domainHashCode(from, false),
                    StackNode.domainHashCode(to, false)), timeout)) {
                return GraphWriterFeedback.CONSUMED;
            } else {
                return GraphWriterFeedback.ALWAYS_RUN;
            }
        }

        @Override
        public void alwaysRun(String test) throws IOException {
            // This waits without limit and ignores the result, so only an interrupt drops a test.
            addToQueue(queue, test, 0);
        }

        @Override
        public void close() {
            /* do nothing */
        }

        /**
         * Returns true once the value is queued. A timeout of 0 blocks in put until space frees
         * up; any other value waits in offer that many milliseconds, for example at most 50 ms for
         * 50, and returns false if the queue stays full.
         */
        private static boolean addToQueue(BlockingQueue<Object> queue, Object value, int timeout) {
            boolean interrupted = false;
            try {
                if (timeout == 0) {
                    queue.put(value);
                } else if (!queue.offer(value, timeout, TimeUnit.MILLISECONDS)) {
                    return false;
                }
            } catch (InterruptedException ignored) {
                interrupted = true;
            }
            // The catch has consumed the interrupt, so the flag is set again for code further up,
            // and the value counts as not queued.
            if (interrupted) {
                Thread.currentThread().interrupt();
                return false;
            } else {
                return true;
            }
        }

        public static class WithFixedTimeout extends Concurrent {

            public WithFixedTimeout(BlockingQueue<Object> queue, int timeout) {
                super(queue, timeout);
            }

            @Override
            public GraphWriterFeedback edge(String test, String from, String to) {
                return edge(test, from, to, timeout);
            }
        }

        /**
         * Shares one time budget across all edges since the last onInitial. Each edge may wait
         * only for what is left, and once the budget is spent edges return ALWAYS_RUN without
         * touching the queue; a timeout of zero or less never queues at all.
         */
        public static class WithCumulativeTimeout extends Concurrent {

            private int accumulated;

            protected WithCumulativeTimeout(BlockingQueue<Object> queue, int timeout) {
                super(queue, timeout);
            }

            @Override
            public void onInitial() {
                accumulated = 0;
            }

            @Override
            public GraphWriterFeedback edge(String test, String from, String to) {
                // For example, with timeout 100 and 60 ms spent, each of the two offers may wait
                // up to 40 ms. If the edge takes 45 ms, accumulated reaches 105 and the next edges
                // skip the queue; waits under a millisecond add nothing.
                int remaining = timeout - accumulated;
                if (remaining > 0) {
                    long time = System.nanoTime();
                    GraphWriterFeedback feedback = edge(test, from, to, remaining);
                    // Elapsed nanoseconds divided by 1,000,000 give milliseconds, for example
                    // 2,000,000 ns adds 2.
                    accumulated += (System.nanoTime() - time) / 1000000L;
                    return feedback;
                } else {
                    return GraphWriterFeedback.ALWAYS_RUN;
                }
            }
        }
    }

    /**
     * Deduplicates like Buffering, but each flush pushes the buffered elements onto the queue,
     * waiting without limit. They are Relation, Call and String, the types the handler threads'
     * loops accept.
     */
    public static class ConcurrentBuffering extends Buffering {

        private final BlockingQueue<Object> queue;

        public ConcurrentBuffering(BlockingQueue<Object> queue, int buffer) {
            super(buffer);
            this.queue = queue;
        }

        @Override
        protected void onFlushRelations() {
            for (Relation relation : relations) {
                // The result is ignored, so an element that failed to queue is lost once Buffering
                // clears the set.
                Concurrent.addToQueue(queue, relation, 0);
            }
        }

        @Override
        protected void onFlushCalls() {
            for (Call call : calls) {
                Concurrent.addToQueue(queue, call, 0);
            }
        }

        @Override
        protected void onFlushAlwaysRun() {
            for (String node : alwaysRun) {
                Concurrent.addToQueue(queue, node, 0);
            }
        }
    }

    /**
     * Consumes the queue on its own thread. Subclasses implement run and must count down completed
     * when it ends, because close blocks on that latch; the thread must therefore be started
     * before close.
     */
    protected abstract static class HandlerThread extends Thread implements AutoCloseable {

        /**
         * A plain Object matched by identity, so none of the instanceof branches in the run loops
         * catches it before the stop check.
         */
        protected static final Object SIGNAL = new Object();

        protected final Logger logger;

        protected final WriterGenerator relationsGenerator, callsGenerator;
        protected final BlockingQueue<Object> queue;

        protected final CountDownLatch completed = new CountDownLatch(1);

        protected HandlerThread(Logger logger, File directory, BlockingQueue<Object> queue, String suffix) {
            this.logger = logger;
            // As in Singular, one UUID pairs the coverage file, whose extension comes from suffix,
            // with the calls file, and every open appends.
            UUID uid = UUID.randomUUID();
            File relations = new File(directory, "coverage-" + uid + "." + suffix);
            relationsGenerator = () -> new BufferedWriter(new OutputStreamWriter(new FileOutputStream(relations, true), StandardCharsets.UTF_8));
            File calls = new File(directory, "calls-" + uid + ".csv");
            callsGenerator = () -> new BufferedWriter(new OutputStreamWriter(new FileOutputStream(calls, true), StandardCharsets.UTF_8));
            this.queue = queue;
        }

        /**
         * The marker queues behind everything already queued, so earlier records are handled
         * before run stops and releases the latch.
         */
        @Override
        public void close() throws InterruptedException {
            queue.put(SIGNAL);
            completed.await();
        }
    }

    /**
     * Flushes each of three sets through a freshly opened writer when it reaches exactly buffer
     * entries. Unlike Buffering, always-run tests go into a set, so repeats are dropped.
     */
    protected abstract static class BufferingHandlerThread extends HandlerThread {

        private final int buffer;

        protected final Set<Relation> relations = new HashSet<Relation>();
        protected final Set<Call> calls = new HashSet<Call>();
        protected final Set<String> nodes = new HashSet<String>();

        protected BufferingHandlerThread(Logger logger,
                                         File directory,
                                         BlockingQueue<Object> queue,
                                         String suffix,
                                         int buffer) {
            super(logger, directory, queue, suffix);
            this.buffer = buffer;
        }

        @Override
        public void run() {
            // An interrupt, seen by interrupted() (which clears the flag) or thrown by take, ends
            // the loop while skipping nothing that is flushed later.
            while (!interrupted()) {
                try {
                    Object value = queue.take();
                    if (value instanceof Relation) {
                        // With buffer 2, the second distinct relation opens the file, writes both,
                        // closes it and empties the set; if the write throws, the set is kept and
                        // the error is logged below.
                        if (relations.add((Relation) value) && relations.size() == buffer) {
                            try (Writer writer = relationsGenerator.open()) {
                                onFlushRelations(writer);
                            }
                            relations.clear();
                        }
                    } else if (value instanceof Call) {
                        if (calls.add((Call) value) && calls.size() == buffer) {
                            try (Writer writer = callsGenerator.open()) {
                                onFlushCalls(writer);
                            }
                            calls.clear();
                        }
                    } else if (value instanceof String) {
                        if (nodes.add((String) value) && nodes.size() == buffer) {
                            try (Writer writer = relationsGenerator.open()) {
                                onFlushTestNodeAlwaysRun(writer);
                            }
                            nodes.clear();
                        }
                    } else if (value == SIGNAL) {
                        // Leaving the loop leads to the final flush below; anything queued after
                        // the marker is never read.
                        break;
                    } else {
                        logger.error("Writer - Unexpected element on queue: %s", value);
                    }
                } catch (InterruptedException e) {
                    break;
                } catch (Throwable t) {
                    // Other failures, such as a failed write, are logged and the loop keeps taking
                    // values.
                    logger.error("Writer - Error during concurrent data write", t);
                }
            }
            // Reached on every exit from the loop, whether by stop marker, interrupt, or a flag
            // seen by interrupted().
            logger.info("Completed call graph writer thread - flushing remaining nodes");
            try {
                if (!relations.isEmpty()) {
                    try (Writer writer = relationsGenerator.open()) {
                        onFlushRelations(writer);
                    }
                }
                if (!calls.isEmpty()) {
                    try (Writer writer = callsGenerator.open()) {
                        onFlushCalls(writer);
                    }
                }
                if (!nodes.isEmpty()) {
                    try (Writer writer = relationsGenerator.open()) {
                        onFlushTestNodeAlwaysRun(writer);
                    }
                }
            } catch (Throwable t) {
                logger.error("Error during concurrent, buffered data write", t);
            } finally {
                // Released in finally, so close returns even when the final writes fail.
                completed.countDown();
            }
            logger.info("Completed call graph writer thread - remaining nodes are flushed from buffer");
        }

        protected abstract void onFlushRelations(Writer writer) throws IOException;

        protected abstract void onFlushCalls(Writer writer) throws IOException;

        protected abstract void onFlushTestNodeAlwaysRun(Writer writer) throws IOException;
    }

    /**
     * Writes each record as soon as it is taken, with no deduplication: a Relation or an
     * always-run test goes to the relations file, and a Call goes to the calls file.
     */
    protected abstract static class NonBufferingHandlerThread extends HandlerThread {

        protected NonBufferingHandlerThread(Logger logger,
                                            File directory,
                                            BlockingQueue<Object> queue,
                                            String suffix) {
            super(logger, directory, queue, suffix);
        }

        @Override
        public void run() {
            while (!interrupted()) {
                try {
                    // Both writers are opened before take and closed after each element, so every
                    // record is written out before the next one. Both files are opened even for
                    // the stop marker.
                    try (Writer relations = relationsGenerator.open();
                         Writer calls = callsGenerator.open()) {
                        Object value = queue.take();
                        if (value instanceof Relation) {
                            onFlushRelation(relations, (Relation) value);
                        } else if (value instanceof Call) {
                            onFlushCall(calls, (Call) value);
                        } else if (value instanceof String) {
                            onFlushAlwaysRun(relations, (String) value);
                        } else if (value == SIGNAL) {
                            break;
                        } else {
                            logger.error("Unexpected element on queue for unbuffered write: {}", value);
                        }
                    }
                } catch (InterruptedException e) {
                    break;
                } catch (Throwable t) {
                    logger.error("Error during concurrent, unbuffered data write", t);
                }
            }
            // The latch is counted down once the loop ends, which is what close waits for.
            completed.countDown();
            logger.info("Completed call graph writer thread");
        }

        protected abstract void onFlushRelation(Writer writer, Relation relation) throws IOException;

        protected abstract void onFlushCall(Writer writer, Call call) throws IOException;

        protected abstract void onFlushAlwaysRun(Writer writer, String node) throws IOException;
    }
}
