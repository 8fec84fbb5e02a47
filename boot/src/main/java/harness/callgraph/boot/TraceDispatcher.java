/*
 * Declares abstract tracing callbacks that callers reach through one shared static instance.
 */
package harness.callgraph.boot;

public abstract class TraceDispatcher {
    /**
     * Starts as null, so an implementation must be assigned here before any callback is invoked
     * through it.
     */
    public static TraceDispatcher INSTANCE;
    public abstract String enter(String node);
    public abstract void exit(String previous);
    public abstract void resource(String name);
    public abstract void hierarchy(String type, String method, String signature, Class<?>[] types);
    public abstract void alwaysRun();
}
