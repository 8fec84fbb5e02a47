/*
 * Brackets advised constructors with a whole-test-class node, which StackNode.isTest accepts; the
 * entry value goes back on exit only when non-null, and no exit happens if the constructor throws.
 */
package harness.callgraph.instrumentation.advice;

import harness.callgraph.boot.TraceDispatcher;

import net.bytebuddy.asm.Advice;

public class TestAllConstructorAdvice {

    @Advice.OnMethodEnter
    public static String enter(@MethodStackNode(capture = MethodStackNode.Capture.TEST_ALL) String node) {
        return TraceDispatcher.INSTANCE.enter(node);
    }

    @Advice.OnMethodExit
    public static void exit(@Advice.Enter String previous) {
        if (previous != null) {
            TraceDispatcher.INSTANCE.exit(previous);
        }
    }
}
