/*
 * Brackets advised methods with a plain method node; exit advice also runs when the method throws,
 * so each non-null value returned on entry is handed back to the dispatcher.
 */
package harness.callgraph.instrumentation.advice;

import harness.callgraph.boot.TraceDispatcher;

import net.bytebuddy.asm.Advice;

public class MethodAdvice {

    @Advice.OnMethodEnter
    public static String enter(@MethodStackNode(capture = MethodStackNode.Capture.METHOD) String node) {
        return TraceDispatcher.INSTANCE.enter(node);
    }

    @Advice.OnMethodExit(onThrowable = Throwable.class)
    public static void exit(@Advice.Enter String previous) {
        if (previous != null) {
            TraceDispatcher.INSTANCE.exit(previous);
        }
    }
}
