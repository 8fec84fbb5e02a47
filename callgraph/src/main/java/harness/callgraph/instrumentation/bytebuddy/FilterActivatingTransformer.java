package harness.callgraph.instrumentation.bytebuddy;

import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;

import net.bytebuddy.agent.builder.ResettableClassFileTransformer;

/**
 * Wraps the Byte Buddy transformer so work done while transforming is flagged on the current
 * thread.
 */
public class FilterActivatingTransformer extends ResettableClassFileTransformer.WithDelegation {

    private final ThreadLocal<Boolean> blocked;

    protected FilterActivatingTransformer(ResettableClassFileTransformer classFileTransformer, ThreadLocal<Boolean> blocked) {
        super(classFileTransformer);
        this.blocked = blocked;
    }

    @Override
    public byte[] transform(ClassLoader loader,
                            String className,
                            Class<?> classBeingRedefined,
                            ProtectionDomain protectionDomain,
                            byte[] classfileBuffer) throws IllegalClassFormatException {
        // Marks the thread as blocked while transforming, unless a flag is already set
        Boolean isBlocked = blocked.get();
        // A flag set by an outer caller is left in place, and only this call's own flag is removed
        // afterwards.
        if (isBlocked == null) {
            blocked.set(true);
        }
        try {
            return classFileTransformer.transform(loader, className, classBeingRedefined, protectionDomain, classfileBuffer);
        } finally {
            if (isBlocked == null) {
                // remove rather than set(false), so a null check on a later call still sees the
                // thread as unflagged.
                blocked.remove();
            }
        }
    }
}
