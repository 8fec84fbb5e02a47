/*
 * Declares an advice parameter annotation. Its nested offset mapping turns the instrumented
 * method's parameter types into a text constant, which advice such as the hierarchy entry hook
 * receives as a plain string.
 */
package harness.callgraph.instrumentation.advice;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.stream.Collectors;

import net.bytebuddy.asm.Advice;
import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.implementation.bytecode.assign.Assigner;
import net.bytebuddy.implementation.bytecode.constant.TextConstant;

/**
 * Parameter annotation that receives the advised method's simplified signature as a constant.
 */
@Documented
@java.lang.annotation.Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface SimplifiedSignature {

    class SimplifiedSignatureOffsetMapping implements Advice.OffsetMapping {

        /**
         * The erasures of the parameter types by their source names, for example
         * "(int,java.lang.String[])".
         */
        public static String simplifiedSignature(MethodDescription method) {
            // Erasure drops generic arguments, so List<String> becomes java.util.List.
            // getActualName gives arrays in source form such as java.lang.String[]. A method with
            // no parameters yields "()".
            return method.getParameters().asTypeList().asErasures().stream()
                    .map(TypeDescription::getActualName)
                    .collect(Collectors.joining(",", "(", ")"));
        }

        @Override
        public Target resolve(TypeDescription instrumentedType,
                              MethodDescription instrumentedMethod,
                              Assigner assigner,
                              Advice.ArgumentHandler argumentHandler,
                              Sort sort) {
            // The signature is computed once, when the method is instrumented, and pushed as a
            // string literal, so each entry loads a constant instead of building the string on
            // every call.
            return new Target.ForStackManipulation(new TextConstant(simplifiedSignature(instrumentedMethod)));
        }
    }
}
