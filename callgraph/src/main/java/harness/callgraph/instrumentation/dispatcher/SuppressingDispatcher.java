/*
 * Shields the caller from failures in the wrapped dispatcher. Each call is forwarded inside a
 * catch of any Throwable, errors included, and a failure is logged as a warning instead of
 * propagating. A failure of the logger is caught as well and printed only in verbose mode.
 */
package harness.callgraph.instrumentation.dispatcher;

import harness.callgraph.boot.TraceDispatcher;
import harness.callgraph.logger.Logger;

public class SuppressingDispatcher extends TraceDispatcher {
    private final TraceDispatcher delegate;
    private final Logger logger;
    private final boolean verbose;

    public SuppressingDispatcher(TraceDispatcher delegate, Logger logger, boolean verbose) {
        this.delegate = delegate;
        this.logger = logger;
        this.verbose = verbose;
    }

    @Override
    public String enter(String node) {
        try {
            return delegate.enter(node);
        } catch (Throwable t) {
            doLog("enter", t);
            // A failed enter yields null, the same value a filtered enter returns in
            // FilteringDispatcher.
            return null;
        }
    }

    @Override
    public void exit(String previous) {
        try {
            delegate.exit(previous);
        } catch (Throwable t) {
            doLog("exit", t);
        }
    }

    @Override
    public void resource(String name) {
        try {
            delegate.resource(name);
        } catch (Throwable t) {
            doLog("resource", t);
        }
    }

    @Override
    public void hierarchy(String type, String method, String signature, Class<?>[] types) {
        try {
            delegate.hierarchy(type, method, signature, types);
        } catch (Throwable t) {
            doLog("hierarchy", t);
        }
    }

    @Override
    public void alwaysRun() {
        try {
            delegate.alwaysRun();
        } catch (Throwable t) {
            doLog("alwaysRun", t);
        }
    }

    private void doLog(String method, Throwable throwable) {
        try {
            logger.warn("Failed to dispatch method to agent call from " + method, throwable);
        } catch (Throwable t) {
            if (verbose) {
                t.printStackTrace();
            }
        }
    }
}
