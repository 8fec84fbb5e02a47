/*
 * Exit advice that reports the current test as always run once the advised method returns
 * normally.
 */
package harness.callgraph.instrumentation.advice;

import harness.callgraph.boot.TraceDispatcher;

import net.bytebuddy.asm.Advice;

public class AlwaysRunAdvice {
    @Advice.OnMethodExit
    public static void exit() {
        TraceDispatcher.INSTANCE.alwaysRun();
    }
}
