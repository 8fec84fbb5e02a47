/*
 * A debugging decorator that prints a stack trace to standard error for every trace event,
 * labelled with the event kind and its arguments, and then forwards the same call to the wrapped
 * dispatcher. Each Throwable is built only to capture where the event came from and is never
 * thrown.
 */
package harness.callgraph.instrumentation.dispatcher;

import harness.callgraph.boot.TraceDispatcher;

import java.util.Arrays;

public class StackTracingDispatcher extends TraceDispatcher {

    private final TraceDispatcher dispatcher;

    public StackTracingDispatcher(TraceDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public String enter(String node) {
        // The trace is printed before forwarding, so it still appears when the wrapped dispatcher
        // fails.
        new Throwable("HARNESS/Enter: " + node).printStackTrace();
        return dispatcher.enter(node);
    }

    @Override
    public void exit(String previous) {
        new Throwable("HARNESS/Exit: " + previous).printStackTrace();
        dispatcher.exit(previous);
    }

    @Override
    public void resource(String name) {
        new Throwable("HARNESS/Resource: " + name).printStackTrace();
        dispatcher.resource(name);
    }

    @Override
    public void hierarchy(String type, String method, String signature, Class<?>[] types) {
        new Throwable("HARNESS/Hierarchy: " + type + "." + method + signature + " -> "
                + Arrays.toString(types)).printStackTrace();
        dispatcher.hierarchy(type, method, signature, types);
    }

    @Override
    public void alwaysRun() {
        new Throwable("HARNESS/AlwaysRun").printStackTrace();
        dispatcher.alwaysRun();
    }
}
