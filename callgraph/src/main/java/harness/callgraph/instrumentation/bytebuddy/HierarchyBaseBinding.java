/*
 * Binds an advice parameter to a Class array read from the annotation named by the constructor
 * argument. resolve finds that annotation among the advised method's own annotations and reads its
 * value attribute as types. It then emits bytecode that creates a Class array with one constant
 * per type, so value {A.class, B.class} becomes new Class[]{A.class, B.class}.
 */
package harness.callgraph.instrumentation.bytebuddy;

import java.util.Arrays;
import java.util.stream.Collectors;

import net.bytebuddy.asm.Advice;
import net.bytebuddy.description.annotation.AnnotationValue;
import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.implementation.bytecode.assign.Assigner;
import net.bytebuddy.implementation.bytecode.collection.ArrayFactory;
import net.bytebuddy.implementation.bytecode.constant.ClassConstant;

class HierarchyBaseBinding implements Advice.OffsetMapping {

    private final String type;

    HierarchyBaseBinding(String type) {
        this.type = type;
    }

    @Override
    public Target resolve(TypeDescription typeDescription,
                          MethodDescription methodDescription,
                          Assigner assigner,
                          Advice.ArgumentHandler argumentHandler,
                          Sort sort) {
        // If the method does not declare the annotation, an IllegalStateException is thrown.
        // instrument applies hierarchyAdvice only to methods that declare it.
        AnnotationValue<?, ?> hierarchy = methodDescription.getDeclaredAnnotations().stream().filter(annotation -> annotation.getAnnotationType()
                .getName()
                .equals(type)).findAny().orElseThrow(IllegalStateException::new).getValue("value");
        TypeDescription[] types = hierarchy.resolve(TypeDescription[].class);
        return new Target.ForStackManipulation(ArrayFactory.forType(TypeDescription.ForLoadedType.of(Class.class)
                .asGenericType()).withValues(Arrays.stream(types)
                .map(ClassConstant::of)
                .collect(Collectors.toList())));
    }
}
