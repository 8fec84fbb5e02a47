/*
 * Maps each output format to a factory that hands out GraphWriter instances and owns whatever must
 * be shut down with them. When concurrency is not positive, resolve creates a single-threaded
 * writer on each writer() call. When concurrency is positive, it instead starts a pool of handler
 * threads fed through bounded queues. Callers obtain writers from the returned Resolved and must
 * close it when done so the handler threads can finish. NONE yields a discarding writer, and the
 * deprecated COVERAGE_JSON behaves exactly like JSON.
 */
package harness.callgraph.writer;

import harness.callgraph.logger.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.function.Function;

public enum Target {

    NONE {
        @Override
        public Resolved resolve(Logger logger,
                                File folder,
                                int concurrency,
                                int preBufferSize,
                                int bufferSize,
                                int postBufferSize,
                                int timeout,
                                boolean cumulativeTimeout) {
            GraphWriter writer = new NoneWriter();
            // One NoneWriter instance is returned from every writer() call.
            return () -> writer;
        }
    },
    @Deprecated
    COVERAGE_JSON {
        @Override
        public Resolved resolve(Logger logger,
                                File folder,
                                int concurrency,
                                int preBufferSize,
                                int bufferSize,
                                int postBufferSize,
                                int timeout,
                                boolean cumulativeTimeout) {
            // Delegates with unchanged arguments, so the output is identical to JSON.
            return JSON.resolve(logger, folder, concurrency, preBufferSize, bufferSize, postBufferSize, timeout, cumulativeTimeout);
        }
    },
    JSON {
        @Override
        public Resolved resolve(Logger logger,
                                File folder,
                                int concurrency,
                                int preBufferSize,
                                int bufferSize,
                                int postBufferSize,
                                int timeout,
                                boolean cumulativeTimeout) {
            if (concurrency > 0) {
                // With concurrency, postBufferSize == 0 gives handler threads that write each
                // entry as it arrives. Any other value gives buffering threads constructed with
                // postBufferSize as their size. bufferSize becomes the queue capacity.
                return concurrent(
                        concurrency,
                        preBufferSize,
                        bufferSize,
                        timeout,
                        cumulativeTimeout,
                        "json",
                        queue -> postBufferSize == 0
                                ? new JsonGraphWriter.NonBufferingHandlerThread(logger, folder, queue)
                                : new JsonGraphWriter.BufferingHandlerThread(logger, folder, queue, postBufferSize));
            } else {
                // Without concurrency, each writer() call builds a new Singular with bufferSize;
                // preBufferSize, postBufferSize and timeout are not used.
                return () -> new JsonGraphWriter.Singular(folder, bufferSize);
            }
        }
    },
    NATIVE {
        @Override
        public Resolved resolve(Logger logger,
                                File folder,
                                int concurrency,
                                int preBufferSize,
                                int bufferSize,
                                int postBufferSize,
                                int timeout,
                                boolean cumulativeTimeout) {
            // Same selection as JSON, but the name "native" goes only into thread names; the
            // handlers themselves use "cg".
            if (concurrency > 0) {
                return concurrent(concurrency,
                        preBufferSize,
                        bufferSize,
                        timeout,
                        cumulativeTimeout,
                        "native",
                        queue -> postBufferSize == 0
                                ? new NativeGraphWriter.NonBufferingHandlerThread(logger, folder, queue)
                                : new NativeGraphWriter.BufferingHandlerThread(logger, folder, queue, postBufferSize));
            } else {
                return () -> new NativeGraphWriter.Singular(folder, bufferSize);
            }
        }
    };

    /**
     * Every constant receives all parameters, though each uses only the ones its mode needs.
     */
    public abstract Resolved resolve(Logger logger,
                                     File folder,
                                     int concurrency,
                                     int preBufferSize,
                                     int bufferSize,
                                     int postBufferSize,
                                     int timeout,
                                     boolean cumulativeTimeout);

    /**
     * Starts `concurrency` daemon handler threads, each with its own bounded queue of capacity
     * `bufferSize`. Being daemons, they do not keep the JVM alive, so close() must run for the
     * output to be complete.
     */
    static Resolved concurrent(int concurrency,
                               int preBufferSize,
                               int bufferSize,
                               int timeout,
                               boolean cumulativeTimeout,
                               String format,
                               Function<BlockingQueue<Object>, AbstractGraphWriter.HandlerThread> factory) {
        // queues and threads are filled in step, so index i of each list belongs to the same
        // handler.
        List<BlockingQueue<Object>> queues = new ArrayList<>(concurrency);
        List<AbstractGraphWriter.HandlerThread> threads = new ArrayList<>();
        for (int index = 0; index < concurrency; index++) {
            // ArrayBlockingQueue rejects a capacity below 1, so bufferSize must be positive here.
            BlockingQueue<Object> queue = new ArrayBlockingQueue<>(bufferSize);
            AbstractGraphWriter.HandlerThread thread = factory.apply(queue);
            thread.setDaemon(true);
            thread.setName("harness-handler-thread-" + format + "-" + index);
            thread.start();
            queues.add(queue);
            threads.add(thread);
        }
        return new Resolved() {
            @Override
            public GraphWriter writer() {
                BlockingQueue<Object> queue;
                // A single queue needs no lookup. Otherwise the caller's thread id picks the
                // queue, so one thread always reaches the same handler; for example, id 7 with
                // concurrency 3 uses queue 1. Thread ids are positive, so the remainder is below
                // concurrency and the int cast is exact.
                if (concurrency == 1) {
                    queue = queues.get(0);
                } else {
                    long id = Thread.currentThread().getId();
                    queue = queues.get((int) (id % concurrency));
                }
                // With preBufferSize == 0 each writer sends entries straight to the queue using the
                // given timeout; cumulativeTimeout selects the cumulative-timeout variant instead of
                // the fixed one. Otherwise entries are buffered in groups of `preBufferSize`.
                if (preBufferSize == 0) {
                    return cumulativeTimeout
                            ? new AbstractGraphWriter.Concurrent.WithCumulativeTimeout(queue, timeout)
                            : new AbstractGraphWriter.Concurrent.WithFixedTimeout(queue, timeout);
                } else {
                    return new AbstractGraphWriter.ConcurrentBuffering(queue, preBufferSize);
                }
            }

            @Override
            public void close() throws Exception {
                // Every handler is closed even if an earlier one fails. All failures are gathered
                // and rethrown together as suppressed exceptions of a single Exception, and
                // nothing is thrown when every close succeeds.
                List<Throwable> throwables = new ArrayList<>();
                for (AbstractGraphWriter.HandlerThread thread : threads) {
                    try {
                        thread.close();
                    } catch (Throwable t) {
                        throwables.add(t);
                    }
                }
                if (!throwables.isEmpty()) {
                    Exception exception = new Exception("Failed to shutdown handler");
                    throwables.forEach(exception::addSuppressed);
                    throw exception;
                }
            }
        };
    }

    /**
     * writer() may be called many times. close() defaults to a no-op, which the NONE and
     * single-threaded resolutions rely on.
     */
    public interface Resolved extends AutoCloseable {

        GraphWriter writer();

        @Override
        default void close() throws Exception {
            /* do nothing */
        }
    }
}
