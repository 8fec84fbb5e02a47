/*
 * Brackets advised methods with a whole-test-class node, which StackNode.isTest accepts; exit also
 * runs when the method throws, keeping each non-null entry value paired with an exit call.
 */
package harness.callgraph.instrumentation.advice;

import harness.callgraph.boot.TraceDispatcher;

import net.bytebuddy.asm.Advice;

public class TestAllMethodAdvice {

    @Advice.OnMethodEnter
    public static String enter(@MethodStackNode(capture = MethodStackNode.Capture.TEST_ALL) String node) {
        return TraceDispatcher.INSTANCE.enter(node);
    }

    @Advice.OnMethodExit(onThrowable = Throwable.class)
    public static void exit(@Advice.Enter String previous) {
        if (previous != null) {
            TraceDispatcher.INSTANCE.exit(previous);
        }
    }
}
