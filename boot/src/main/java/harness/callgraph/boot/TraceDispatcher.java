package harness.callgraph.boot;

/**
 * Abstract hook for call-trace events; callers reach the active implementation through the static
 * INSTANCE.
 */
public abstract class TraceDispatcher {
    /**
     * Mutable and unguarded: until assigned it is null, so calls through it would throw.
     */
    public static TraceDispatcher INSTANCE;
    public abstract String enter(String callerId);
    public abstract void exit(String callerId);
    public abstract void resource(String call);
    public abstract void hierarchy(String clazz, String superClazz, String methodSignature, Class<?>[] interfaces);
    public abstract void alwaysRun();
}
