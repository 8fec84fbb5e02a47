/*
 * Fills advice parameters annotated with MethodStackNode with a StackNode string computed once at
 * instrumentation time and inlined as a constant. Extractor, applied as a class visitor, records
 * each class's source file name in a shared concurrent map. StackNodeValueMapping reads that map
 * to derive the class name, falling back to the type name when no entry exists, and builds a class
 * or method node by capture kind. Factory reads the capture value from the annotation and builds
 * the mapping over the same map.
 */
package harness.callgraph.instrumentation.advice;

import harness.callgraph.graph.StackNode;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.concurrent.ConcurrentMap;

import net.bytebuddy.asm.Advice;
import net.bytebuddy.asm.AsmVisitorWrapper;
import net.bytebuddy.description.annotation.AnnotationDescription;
import net.bytebuddy.description.enumeration.EnumerationDescription;
import net.bytebuddy.description.field.FieldDescription;
import net.bytebuddy.description.field.FieldList;
import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.description.method.MethodList;
import net.bytebuddy.description.method.ParameterDescription;
import net.bytebuddy.description.type.PackageDescription;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.implementation.Implementation;
import net.bytebuddy.implementation.bytecode.StackManipulation;
import net.bytebuddy.implementation.bytecode.assign.Assigner;
import net.bytebuddy.implementation.bytecode.constant.TextConstant;
import net.bytebuddy.jar.asm.ClassVisitor;
import net.bytebuddy.pool.TypePool;
import net.bytebuddy.utility.OpenedClassReader;

@Documented
@java.lang.annotation.Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface MethodStackNode {

    Capture capture();

    /**
     * Wraps the class visitor so the source file name reported while the class is rewritten is
     * recorded under the type's name.
     */
    class Extractor extends AsmVisitorWrapper.AbstractBase {

        private final ConcurrentMap<String, String> sources;

        public Extractor(ConcurrentMap<String, String> sources) {
            this.sources = sources;
        }

        @Override
        public ClassVisitor wrap(TypeDescription instrumentedType,
                                 ClassVisitor classVisitor,
                                 Implementation.Context implementationContext,
                                 TypePool typePool,
                                 FieldList<FieldDescription.InDefinedShape> fields,
                                 MethodList<?> methods,
                                 int writerFlags,
                                 int readerFlags) {
            return new ClassVisitor(OpenedClassReader.ASM_API, classVisitor) {
                @Override
                public void visitSource(String source, String debug) {
                    super.visitSource(source, debug);
                    // The superclass call comes first so the source is still forwarded to the
                    // wrapped visitor; a later record for the same type name replaces the earlier
                    // one.
                    Extractor.this.sources.put(instrumentedType.getName(), source);
                }
            };
        }
    }

    /**
     * TEST_ALL builds a whole test class node (marker A), TEST_SINGLE a test method node (T) and
     * METHOD a plain method node (M).
     */
    enum Capture {

        TEST_SINGLE,
        TEST_ALL,
        METHOD
    }

    class StackNodeValueMapping implements Advice.OffsetMapping {

        private static final String
                JAVA = ".java",
                KOTLIN = ".kt",
                SCALA = ".scala";

        /**
         * The same map the Extractor fills; it is read when the mapping resolves.
         */
        private final ConcurrentMap<String, String> sources;

        private final Capture capture;

        public StackNodeValueMapping(ConcurrentMap<String, String> sources, Capture capture) {
            this.sources = sources;
            this.capture = capture;
        }

        @Override
        public Target resolve(TypeDescription instrumentedType,
                              MethodDescription instrumentedMethod,
                              Assigner assigner,
                              Advice.ArgumentHandler argumentHandler,
                              Sort sort) {
            return new Target.AbstractReadOnlyAdapter() {
                @Override
                public StackManipulation resolveRead() {
                    PackageDescription packageDescription = instrumentedType.getPackage();
                    // A recorded source name ending in .java, .kt or .scala loses that extension,
                    // so FooTest.kt yields FooTest; any other ending leaves className null.
                    String source = sources.get(instrumentedType.getName()), className = null;
                    if (source != null) {
                        if (source.endsWith(JAVA)) {
                            className = source.substring(0, source.length() - JAVA.length());
                        } else if (source.endsWith(KOTLIN)) {
                            className = source.substring(0, source.length() - KOTLIN.length());
                        } else if (source.endsWith(SCALA)) {
                            className = source.substring(0, source.length() - SCALA.length());
                        }
                    }
                    // Fallback: the simple name after the last dot, cropped, so a.b.Outer$Inner
                    // with no recorded source yields Outer.
                    if (className == null) {
                        String type = instrumentedType.getName();
                        int index = type.lastIndexOf('.');
                        if (index == -1) {
                            className = crop(type);
                        } else {
                            className = crop(type.substring(index + 1));
                        }
                    }
                    String node;
                    if (capture == Capture.TEST_ALL) {
                        node = StackNode.ofClass(packageDescription == null ? null : packageDescription.getName(),
                                className,
                                true);
                    } else {
                        // Constructors and other non-methods get an empty method name; method
                        // names are cut at the first '$', so lambda$main$0 becomes lambda.
                        node = StackNode.ofMethod(packageDescription == null ? null : packageDescription.getName(),
                                className,
                                instrumentedMethod.isMethod() ? before(instrumentedMethod.getName(), "$") : "",
                                SimplifiedSignature.SimplifiedSignatureOffsetMapping.simplifiedSignature(instrumentedMethod),
                                capture != Capture.METHOD);
                    }
                    // The node becomes a constant in the advice code, so no string is built at
                    // call time.
                    return new TextConstant(node);
                }
            };
        }

        /**
         * Returns the text before the first delimiter, the whole value when the delimiter is
         * absent, and null for null input.
         */
        private static String before(String value, String delimiter) {
            if (value == null) {
                return null;
            }
            int index = value.indexOf(delimiter);
            return index == -1 ? value : value.substring(0, index);
        }

        /**
         * Cuts at '$', then _Accessor_, then _Instantiator_; for example Foo_Accessor_Bar becomes
         * Foo.
         */
        public static String crop(String className) {
            className = before(className, "$");
            className = before(className, "_Accessor_");
            className = before(className, "_Instantiator_");
            return className;
        }
    }

    class Factory implements Advice.OffsetMapping.Factory<MethodStackNode> {

        /**
         * The capture() accessor, looked up once so make can read the annotation's enum value as a
         * description and load it as Capture.
         */
        private static final MethodDescription.InDefinedShape CAPTURE;

        static {
            try {
                CAPTURE = new MethodDescription.ForLoadedMethod(MethodStackNode.class.getMethod("capture"));
            } catch (NoSuchMethodException e) {
                throw new IllegalStateException(e);
            }
        }

        private final ConcurrentMap<String, String> sources;

        public Factory(ConcurrentMap<String, String> sources) {
            this.sources = sources;
        }

        @Override
        public Class<MethodStackNode> getAnnotationType() {
            return MethodStackNode.class;
        }

        @Override
        public Advice.OffsetMapping make(ParameterDescription.InDefinedShape target,
                                         AnnotationDescription.Loadable<MethodStackNode> annotation,
                                         AdviceType adviceType) {
            return new StackNodeValueMapping(sources,
                    annotation.getValue(CAPTURE).resolve(EnumerationDescription.class).load(Capture.class));
        }
    }
}
