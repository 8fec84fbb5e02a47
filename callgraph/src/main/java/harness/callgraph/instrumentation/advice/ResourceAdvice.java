/*
 * Exit advice for a lookup whose first argument is a resource name: when it returns a URL for a
 * non-class resource with a file or jar protocol and a path, only the last path element is
 * reported, so /data/conf/app.properties becomes app.properties. Runs only on normal return.
 */
package harness.callgraph.instrumentation.advice;

import harness.callgraph.boot.TraceDispatcher;

import java.net.URL;
import java.nio.file.Paths;

import net.bytebuddy.asm.Advice;
import net.bytebuddy.implementation.bytecode.assign.Assigner;

public class ResourceAdvice {

    @Advice.OnMethodExit
    public static void exit(@Advice.Argument(0) String name,
                            @Advice.Return(typing = Assigner.Typing.DYNAMIC) Object returned) {
        if (returned instanceof URL && name != null && !name.endsWith(".class")) {
            URL url = (URL) returned;
            String protocol = url.getProtocol() == null ? "" : url.getProtocol(), path = url.getPath();
            if ((protocol.startsWith("file") || protocol.startsWith("jar")) && path != null) {
                TraceDispatcher.INSTANCE.resource(Paths.get(path).getFileName().toString());
            }
        }
    }
}
