/*
 * Wraps another trace dispatcher and drops each call while a supplied condition holds, forwarding
 * it unchanged otherwise. The condition is asked afresh on every call, so an enter and its
 * matching exit can be filtered differently if the answer changes between them.
 */
package harness.callgraph.instrumentation.dispatcher;

import harness.callgraph.boot.TraceDispatcher;

import java.util.function.BooleanSupplier;

public class FilteringDispatcher extends TraceDispatcher {
    private final TraceDispatcher delegate;
    private final BooleanSupplier filtered;

    public FilteringDispatcher(TraceDispatcher delegate, BooleanSupplier filtered) {
        this.delegate = delegate;
        this.filtered = filtered;
    }

    @Override
    public String enter(String node) {
        // A filtered enter hands back null in place of whatever the delegate would have returned.
        if (filtered.getAsBoolean()) return null;
        return delegate.enter(node);
    }

    @Override
    public void exit(String previous) {
        if (filtered.getAsBoolean()) return;
        delegate.exit(previous);
    }

    @Override
    public void resource(String name) {
        if (filtered.getAsBoolean()) return;
        delegate.resource(name);
    }

    @Override
    public void hierarchy(String type, String method, String signature, Class<?>[] types) {
        if (filtered.getAsBoolean()) return;
        delegate.hierarchy(type, method, signature, types);
    }

    @Override
    public void alwaysRun() {
        if (filtered.getAsBoolean()) return;
        delegate.alwaysRun();
    }
}
