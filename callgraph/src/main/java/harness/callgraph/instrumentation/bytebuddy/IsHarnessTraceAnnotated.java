/*
 * Matches a type when at least one method it declares carries an annotation whose type name equals
 * the configured name. Inherited methods and annotations on the type itself are not examined, and
 * the first hit ends the search.
 */
package harness.callgraph.instrumentation.bytebuddy;

import net.bytebuddy.description.annotation.AnnotationDescription;
import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.matcher.ElementMatcher;

class IsHarnessTraceAnnotated implements ElementMatcher<TypeDescription> {

    private final String sdkTrace;

    IsHarnessTraceAnnotated(String sdkTrace) {
        this.sdkTrace = sdkTrace;
    }

    @Override
    public boolean matches(TypeDescription target) {
        for (MethodDescription md : target.getDeclaredMethods()) {
            for (AnnotationDescription ad : md.getDeclaredAnnotations()) {
                if (ad.getAnnotationType().getName().equals(sdkTrace)) {
                    return true;
                }
            }
        }
        return false;
    }
}
