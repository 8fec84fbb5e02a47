/*
 * Routes instrumentation callbacks to one CallGraph per thread, held in a thread-local and created
 * lazily when that thread first enters a test node. Each graph created is also kept in a shared
 * set so shutdown can close every writer. Each callback catches any Throwable and logs it, so a
 * recording failure is not thrown back into the instrumented code.
 */
package harness.callgraph.graph;

import harness.callgraph.logger.Logger;
import harness.callgraph.writer.Target;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CallRecorder {

    private final Logger logger;

    private final Target.Resolved target;

    private final int threshold;

    /**
     * Package-private so ExplainingCallRecorder can inspect the thread's graph; the graph stays
     * set after a test ends and is reused by the next test on that thread, because CallGraph
     * clears its own test state.
     */
    final ThreadLocal<CallGraph> current = new ThreadLocal<CallGraph>();

    private final Set<CallGraph> graphs = ConcurrentHashMap.newKeySet();

    public CallRecorder(Logger logger, Target.Resolved target, int threshold) {
        this.logger = logger;
        this.target = target;
        this.threshold = threshold;
    }

    public String beforeMethod(String node) {
        try {
            CallGraph callGraph = current.get();
            // Without a graph, non-test nodes are ignored and return null, so threads that never
            // enter a test get no graph.
            if (callGraph == null) {
                if (!StackNode.isTest(node)) {
                    return null;
                }
                callGraph = new CallGraph(target);
                current.set(callGraph);
                graphs.add(callGraph);
            }
            return callGraph.beforeMethod(node, threshold);
        } catch (Throwable e) {
            logger.error("Recorder - Failed to invoke before-method", e);
            return null;
        }
    }

    public void afterMethod(String top) {
        try {
            CallGraph graph = current.get();
            if (graph != null) {
                graph.afterMethod(top);
            }
        } catch (Throwable e) {
            logger.error("Recorder - Failed to invoke after-method", e);
        }
    }

    public void announce(String node) {
        try {
            CallGraph graph = current.get();
            if (graph != null) {
                graph.announce(node);
            }
        } catch (Throwable e) {
            logger.error("Recorder - Failed to announce", e);
        }
    }

    public void alwaysRun() {
        try {
            CallGraph graph = current.get();
            if (graph != null) {
                graph.alwaysRun();
            }
        } catch (Throwable e) {
            logger.error("Recorder - Error in afterMethod", e);
        }
    }

    /**
     * Closes each graph separately so one failing writer does not stop the rest; graphs stay in
     * the set and in their thread-locals.
     */
    public void shutdown() {
        for (CallGraph graph : graphs) {
            try {
                graph.close();
            } catch (Throwable e) {
                logger.error("Recorder - Error shutting down call graph {}", graph, e);
            }
        }
    }
}
