/*
 * Wraps each transformer of the agent so that the shared filtered flag, the ThreadLocal given to
 * instrument, reads true on the current thread for the whole transform.
 */
package harness.callgraph.instrumentation.bytebuddy;

import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;

import net.bytebuddy.agent.builder.ResettableClassFileTransformer;

public class FilterActivatingTransformer extends ResettableClassFileTransformer.WithDelegation {

    private final ThreadLocal<Boolean> filtered;

    protected FilterActivatingTransformer(ResettableClassFileTransformer classFileTransformer, ThreadLocal<Boolean> filtered) {
        super(classFileTransformer);
        this.filtered = filtered;
    }

    @Override
    public byte[] transform(ClassLoader loader,
                            String className,
                            Class<?> classBeingRedefined,
                            ProtectionDomain protectionDomain,
                            byte[] classfileBuffer) throws IllegalClassFormatException {
        // Marks the thread as filtered while transforming, unless a flag is already set
        Boolean wasFiltered = filtered.get();
        if (wasFiltered == null) {
            filtered.set(true);
        }
        try {
            return classFileTransformer.transform(loader, className, classBeingRedefined, protectionDomain, classfileBuffer);
        } finally {
            // Only a flag this call set is removed. A value set by outer code, true or false,
            // survives, and a nested transform leaves the outer call's true in place. Because this
            // runs in finally, the flag is cleared even when the delegate throws.
            if (wasFiltered == null) {
                filtered.remove();
            }
        }
    }
}
