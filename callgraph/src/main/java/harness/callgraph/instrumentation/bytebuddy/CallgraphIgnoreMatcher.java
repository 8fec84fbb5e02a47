/*
 * Decides which classes the agent leaves alone, where a true result means ignore. Classes from the
 * agent's own loader are always ignored. Bootstrap and platform classes are ignored except class
 * loader, executor and thread types. For other loaders, only reflection internals and the
 * trampoline agent class are ignored.
 */
package harness.callgraph.instrumentation.bytebuddy;

import java.security.ProtectionDomain;
import java.util.concurrent.Executor;

import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.utility.JavaModule;

class CallgraphIgnoreMatcher implements AgentBuilder.RawMatcher {

    private final ClassLoader platformLoader = ClassLoader.getSystemClassLoader().getParent();
    private final ClassLoader selfLoader = CallgraphIgnoreMatcher.class.getClassLoader();

    @Override
    public boolean matches(TypeDescription typeDescription,
                           ClassLoader classLoader,
                           JavaModule module,
                           Class<?> classBeingRedefined,
                           ProtectionDomain protectionDomain) {
        if (classLoader == selfLoader) {
            return true;
        }
        if (classLoader == null || classLoader == platformLoader) {
            if (classBeingRedefined == null) {
                // On first load only the name is known, so any name containing "ClassLoader" or
                // "Executor" passes. During retransformation the loaded class is checked by type
                // instead, so ClassLoader and Executor subtypes pass, and Thread itself passes.
                return !typeDescription.getName().contains("ClassLoader")
                        && !typeDescription.getName().contains("Executor");
            } else {
                return !ClassLoader.class.isAssignableFrom(classBeingRedefined)
                        && !Executor.class.isAssignableFrom(classBeingRedefined)
                        && classBeingRedefined != Thread.class;
            }
        } else {
            String name = typeDescription.getName();
            return name.startsWith("sun.reflect.")
                    || name.startsWith("jdk.internal.reflect.")
                    || name.equals("harness.callgraph.trampoline.TrampolineAgent");
        }
    }
}
