package harness.callgraph.instrumentation.advice;

import harness.callgraph.boot.TraceDispatcher;

import net.bytebuddy.asm.Advice;

/**
 * Runs on entry of a test that names base types, so the test is tied to them and their subtypes.
 */
public class HierarchyAdvice {

    /**
     * The advice body is copied into each matched method, so it reaches tracing only through the
     * static dispatcher instance.
     */
    @Advice.OnMethodEnter
    public static void enter(@Advice.Origin("#t") String type,
                             @Advice.Origin("#m") String method,
                             @SimplifiedSignature String signature,
                             @HarnessHierarchy Class<?>[] types) {
        // The types array comes from the hierarchy binding, and the signature is a string constant
        // fixed when the class is transformed.
        TraceDispatcher.INSTANCE.hierarchy(type, method, signature, types);
    }
}
