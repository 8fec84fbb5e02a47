/*
 * Listens to the agent builder and logs a debug line for each transformed type, and an error with
 * its stack trace for each type that failed to transform.
 */
package harness.callgraph.instrumentation.bytebuddy;

import harness.callgraph.logger.Logger;

import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.dynamic.DynamicType;
import net.bytebuddy.utility.JavaModule;

/**
 * Reports the agent's transformations to the tracer's log.
 */
public class TracerLogger extends AgentBuilder.Listener.Adapter {

    private final Logger logger;

    public TracerLogger(Logger logger) {
        this.logger = logger;
    }

    @Override
    public void onTransformation(TypeDescription typeDescription,
                                 ClassLoader classLoader,
                                 JavaModule module,
                                 boolean loaded,
                                 DynamicType dynamicType) {
        // This is debug level 4, so it appears only when the configured level is 4 or higher.
        logger.debug("Transformed {}", typeDescription.getName());
    }

    @Override
    public void onError(String typeName, ClassLoader classLoader, JavaModule module, boolean loaded, Throwable throwable) {
        // The one placeholder takes the type name, so the throwable is left over and Logger prints
        // it as a stack trace under the line.
        logger.error("Failed to transform {}", typeName, throwable);
    }
}
