/*
 * Brackets advised methods with a single-test node for that method, accepted by StackNode.isTest;
 * exit also runs when the method throws, so non-null entry values are always handed back.
 */
package harness.callgraph.instrumentation.advice;

import harness.callgraph.boot.TraceDispatcher;

import net.bytebuddy.asm.Advice;

public class TestMethodAdvice {

    @Advice.OnMethodEnter
    public static String enter(@MethodStackNode(capture = MethodStackNode.Capture.TEST_SINGLE) String node) {
        return TraceDispatcher.INSTANCE.enter(node);
    }

    @Advice.OnMethodExit(onThrowable = Throwable.class)
    public static void exit(@Advice.Enter String previous) {
        if (previous != null) {
            TraceDispatcher.INSTANCE.exit(previous);
        }
    }
}
