/*
 * Adds diagnostic logging to CallRecorder: when an entered node belongs to a class listed in the
 * explained map, it logs the node, the thread's current parent and its test scope, then delegates
 * unchanged.
 */
package harness.callgraph.graph;

import harness.callgraph.logger.Logger;
import harness.callgraph.writer.Target;

import java.util.Map;
import java.util.Set;

public class ExplainingCallRecorder extends CallRecorder {

    private final Map<String, Set<String>> explained;

    private final Logger logger;

    public ExplainingCallRecorder(Logger logger, Target.Resolved target, int threshold, Map<String, Set<String>> explained) {
        super(logger, target, threshold);
        this.explained = explained;
        this.logger = logger;
    }

    @Override
    public String beforeMethod(String node) {
        String nodePackage = StackNode.getPackageName(node);
        // The lookup key is package, dot, class, or just the class when the node has no package; a
        // node for class Foo in package a.b is looked up as a.b.Foo.
        String nodeName = (nodePackage == null ? "" : nodePackage + '.') + StackNode.getClassName(node);
        Set<String> methods = explained.get(nodeName);
        // An empty method set selects every method of the class.
        if (methods != null && (methods.isEmpty() || methods.contains(StackNode.getMethodName(node)))) {
            CallGraph callGraph = current.get();
            String test = callGraph == null ? null : callGraph.test;
            String parent = callGraph == null ? null : callGraph.parent;
            long id = Thread.currentThread().getId();
            if (test == null) {
                logger.info("Discovered {} with parent {} in thread {} - no current test scope", node, parent, id);
            } else {
                logger.info("Discovered {} with parent {} in thread {} - current test scope: {}", node, parent, id, test);
            }
        }
        // Logging happens before delegation, so the logged parent is the one in place before this
        // node is entered.
        return super.beforeMethod(node);
    }
}
