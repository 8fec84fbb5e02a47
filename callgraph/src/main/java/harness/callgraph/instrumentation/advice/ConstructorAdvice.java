/*
 * Brackets advised constructors with a plain method node: the value returned on entry is handed
 * back on exit only when non-null, and no exit call happens if the constructor throws.
 */
package harness.callgraph.instrumentation.advice;

import harness.callgraph.boot.TraceDispatcher;

import net.bytebuddy.asm.Advice;

public class ConstructorAdvice {

    @Advice.OnMethodEnter
    public static String enter(@MethodStackNode(capture = MethodStackNode.Capture.METHOD) String node) {
        return TraceDispatcher.INSTANCE.enter(node);
    }

    @Advice.OnMethodExit
    public static void exit(@Advice.Enter String previous) {
        if (previous != null) {
            TraceDispatcher.INSTANCE.exit(previous);
        }
    }
}
