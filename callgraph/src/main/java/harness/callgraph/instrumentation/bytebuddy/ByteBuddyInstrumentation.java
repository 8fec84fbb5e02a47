/*
 * Builds and installs the agent that traces calls in project classes, with the agent library's
 * Advice and AgentBuilder. instrument first makes nine Advice objects from one custom mapping. It
 * then builds matchers that decide which methods count as tests, test-all methods, hierarchy
 * methods or always-run methods. Project types are found by name prefix or by where they were
 * loaded from, and each gets the advice that fits each method. Class loader resource lookups and,
 * optionally, thread and executor entry points get advice too. The sources map is shared by the
 * MethodStackNode binding and the Extractor visitor across every transform.
 */
package harness.callgraph.instrumentation.bytebuddy;

import harness.callgraph.boot.TraceDispatcher;
import harness.callgraph.instrumentation.advice.AlwaysRunAdvice;
import harness.callgraph.instrumentation.advice.ConstructorAdvice;
import harness.callgraph.instrumentation.advice.HarnessHierarchy;
import harness.callgraph.instrumentation.advice.HierarchyAdvice;
import harness.callgraph.instrumentation.advice.MethodAdvice;
import harness.callgraph.instrumentation.advice.MethodStackNode;
import harness.callgraph.instrumentation.advice.ResourceAdvice;
import harness.callgraph.instrumentation.advice.SimplifiedSignature;
import harness.callgraph.instrumentation.advice.TestAllConstructorAdvice;
import harness.callgraph.instrumentation.advice.TestAllMethodAdvice;
import harness.callgraph.instrumentation.advice.TestConstructorAdvice;
import harness.callgraph.instrumentation.advice.TestMethodAdvice;
import harness.callgraph.logger.Logger;

import java.lang.instrument.Instrumentation;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executor;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.asm.Advice;
import net.bytebuddy.asm.AsmVisitorWrapper;
import net.bytebuddy.asm.MemberAttributeExtension;
import net.bytebuddy.description.NamedElement;
import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.jar.asm.AnnotationVisitor;
import net.bytebuddy.matcher.ElementMatcher;
import net.bytebuddy.matcher.ElementMatchers;
import net.bytebuddy.matcher.NameMatcher;

import static net.bytebuddy.matcher.ElementMatchers.any;
import static net.bytebuddy.matcher.ElementMatchers.declaresAnnotation;
import static net.bytebuddy.matcher.ElementMatchers.hasSuperType;
import static net.bytebuddy.matcher.ElementMatchers.isDeclaredBy;
import static net.bytebuddy.matcher.ElementMatchers.isInterface;
import static net.bytebuddy.matcher.ElementMatchers.isSubTypeOf;
import static net.bytebuddy.matcher.ElementMatchers.named;
import static net.bytebuddy.matcher.ElementMatchers.namedOneOf;
import static net.bytebuddy.matcher.ElementMatchers.none;
import static net.bytebuddy.matcher.ElementMatchers.not;
import static net.bytebuddy.matcher.ElementMatchers.takesArgument;

public class ByteBuddyInstrumentation {

    /**
     * Maps a type name to the method names that get always-run advice. An empty set means every
     * method and constructor declared by exactly that type, as for sun.reflect.Reflection. A
     * non-empty set means only those names, in any non-interface subtype, as for start on Thread.
     */
    private static final Map<String, Set<String>> ALWAYS_RUN = new HashMap<>();

    static {
        ALWAYS_RUN.put(Thread.class.getName(), Collections.singleton("start"));
        ALWAYS_RUN.put(Executor.class.getName(), new HashSet<>(Arrays.asList("submit", "invoke", "invokeAll", "invokeAny", "execute")));
        ALWAYS_RUN.put("org.reflections.Reflections", Collections.emptySet());
        ALWAYS_RUN.put("sun.reflect.Reflection", Collections.emptySet());
    }

    /**
     * Matches elements whose name starts with any of the given prefixes. The matching itself is
     * delegated to StringSetMatcherStartsWith.
     */
    private static <T extends NamedElement> ElementMatcher.Junction<T> nameStartsWith(Set<String> prefix) {
        return new NameMatcher<>(new StringSetMatcherStartsWith(prefix));
    }

    /**
     * The includes are type name prefixes. The three annotation sets hold annotation type names,
     * compared with the fully qualified name of each declared annotation. The testSpecs follow the
     * format described inside instrument.
     */
    private final Set<String> includes, testAnnotations, testAllAnnotations, ignoreAnnotations, testSpecs;
    private final String sdkHierarchy;
    private final String sdkAlwaysRun;
    private final boolean alwaysRunDetection;
    private final boolean packageInference;
    /**
     * Maps a type name to its selected test method names, where "*" selects all of them. When it
     * is null, no test is suppressed.
     */
    private final Map<String, Set<String>> selection;

    public ByteBuddyInstrumentation(Set<String> includes,
                                    Set<String> testAnnotations,
                                    Set<String> testAllAnnotations,
                                    Set<String> ignoreAnnotations,
                                    Set<String> testSpecs,
                                    String sdkHierarchy,
                                    String sdkAlwaysRun,
                                    boolean alwaysRunDetection,
                                    boolean packageInference,
                                    Map<String, Set<String>> selection) {
        this.includes = includes;
        this.testAnnotations = testAnnotations;
        this.testAllAnnotations = testAllAnnotations;
        this.ignoreAnnotations = ignoreAnnotations;
        this.testSpecs = testSpecs;
        this.sdkHierarchy = sdkHierarchy;
        this.sdkAlwaysRun = sdkAlwaysRun;
        this.alwaysRunDetection = alwaysRunDetection;
        this.packageInference = packageInference;
        this.selection = selection;
    }

    public void instrument(ThreadLocal<Boolean> filtered, Logger logger, Instrumentation instrumentation) {
        // The same map goes to MethodStackNode.Factory and to the Extractor visitor applied to
        // every project type, so the binding and the visitor share state across all transforms.
        ConcurrentMap<String, String> sources = new ConcurrentHashMap<>();
        // All nine Advice objects below are built from this mapping, so each can use the
        // MethodStackNode, SimplifiedSignature and HarnessHierarchy bindings.
        Advice.WithCustomMapping advice = Advice.withCustomMapping()
                .bind(new MethodStackNode.Factory(sources))
                .bind(SimplifiedSignature.class, new SimplifiedSignature.SimplifiedSignatureOffsetMapping())
                .bind(HarnessHierarchy.class, new HierarchyBaseBinding(sdkHierarchy));
        Advice methodAdvice = advice.to(MethodAdvice.class),
                testMethodAdvice = advice.to(TestMethodAdvice.class),
                testAllMethodAdvice = advice.to(TestAllMethodAdvice.class),
                constructorAdvice = advice.to(ConstructorAdvice.class),
                testConstructorAdvice = advice.to(TestConstructorAdvice.class),
                testAllConstructorAdvice = advice.to(TestAllConstructorAdvice.class),
                resourceAdvice = advice.to(ResourceAdvice.class),
                hierarchyAdvice = advice.to(HierarchyAdvice.class),
                alwaysRunAdvice = advice.to(AlwaysRunAdvice.class);
        // A test spec is "<type>" or "<type>/<method name regex>"
        ElementMatcher.Junction<MethodDescription> testMethod = testSpecs.stream().map(spec -> {
            // The limit of 2 splits only at the first slash. For example, "com.A/run/x" gives the
            // type "com.A" and the regex "run/x".
            String[] split = spec.split(Pattern.quote("/"), 2);
            // hasSuperType also accepts the named type itself, so this matches methods declared by
            // that type or by any subclass or implementer.
            ElementMatcher.Junction<MethodDescription> declaration = isDeclaredBy(hasSuperType(named(split[0]))), method;
            if (split.length > 1) {
                // asPredicate uses find, so the regex may match anywhere in the name: "test"
                // matches "contest". Constructors have the internal name "<init>".
                Predicate<String> matches = Pattern.compile(split[1]).asPredicate();
                method = declaration.and(candidate -> matches.test(candidate.getInternalName()));
            } else {
                method = declaration;
            }
            return method;
        }).reduce(ElementMatcher.Junction::or).orElse(none()).or(declaresAnnotation(annotation -> testAnnotations.contains(annotation.getAnnotationType()
                .getName())));
        ElementMatcher.Junction<MethodDescription> testAllMethod = declaresAnnotation(annotation -> testAllAnnotations.contains(annotation.getAnnotationType()
                .getName()));
        // These are test or test-all methods that also declare the sdkHierarchy annotation.
        // HierarchyBaseBinding reads that same annotation.
        ElementMatcher<MethodDescription> hierarchy = testMethod.or(testAllMethod).and(declaresAnnotation(annotation -> annotation.getAnnotationType()
                .getName()
                .equals(sdkHierarchy)));
        ElementMatcher<MethodDescription> alwaysRun = testMethod.or(testAllMethod).and(declaresAnnotation(annotation -> annotation.getAnnotationType()
                .getName()
                .equals(sdkAlwaysRun)));
        // Treats classes built by Bazel outside external repositories, or loaded from directories, as project classes
        AgentBuilder.RawMatcher inferenceMatcher = (typeDescription, classLoader, module, classBeingRedefined, protectionDomain) -> {
            // The match fails whenever inference is off or the protection domain, code source,
            // location or file is null.
            if (packageInference && protectionDomain != null) {
                CodeSource source = protectionDomain.getCodeSource();
                if (source != null) {
                    URL location = source.getLocation();
                    if (location != null) {
                        String file = location.getFile();
                        if (file != null) {
                            // Only output under bazel-out counts, and only if "/bin/external/"
                            // does not appear after it; any directory on the classpath also
                            // counts, read from the file URL as a URI so that it is decoded.
                            int index = file.indexOf("/bazel-out/");
                            // Because && binds tighter than ||,
                            // "/ws/bazel-out/cfg/bin/app/lib.jar" matches, while
                            // "/ws/bazel-out/cfg/bin/external/x/lib.jar" matches only if it is a
                            // file URL to a directory. Using URI.create decodes escapes such as
                            // %20 before the directory check.
                            return index != -1 && file.indexOf("/bin/external/", index) == -1
                                    || "file".equals(location.getProtocol()) && Files.isDirectory(Paths.get(URI.create(location.toString())));
                        }
                    }
                }
            }
            return false;
        };
        // RETRANSFORMATION also rewrites classes that were already loaded.
        // disableClassFormatChanges keeps that possible, since a retransformed class may not gain
        // members. The decorator wraps every transformer in FilterActivatingTransformer. The read
        // edge lets code in named modules reach TraceDispatcher.
        AgentBuilder agentBuilder = new AgentBuilder.Default()
                .with(AgentBuilder.LocationStrategy.ForClassLoader.WEAK)
                .with(new CaffeineTypePoolCache())
                .with(AgentBuilder.RedefinitionStrategy.RETRANSFORMATION)
                .with((AgentBuilder.TransformerDecorator) transformer -> new FilterActivatingTransformer(transformer, filtered))
                .disableClassFormatChanges()
                .with(AgentBuilder.TypeStrategy.Default.DECORATE)
                .ignore(new CallgraphIgnoreMatcher())
                .with(new TracerLogger(logger))
                .assureReadEdgeTo(instrumentation, TraceDispatcher.class)
                .type(nameStartsWith(includes))
                .or(inferenceMatcher)
                .transform((builder, typeDescription, classLoader, module, protectionDomain) -> {
                    builder = builder.visit(new MethodStackNode.Extractor(sources));
                    // Test methods and test constructors get the test advice. A member that
                    // matches both testMethod and testAllMethod gets both the test and the
                    // test-all advice, because each visitor matches on its own.
                    builder = builder.visit(new AsmVisitorWrapper.ForDeclaredMethods()
                            .method(testMethod, testMethodAdvice));
                    builder = builder.visit(new AsmVisitorWrapper.ForDeclaredMethods()
                            .constructor(testMethod, testConstructorAdvice));
                    builder = builder.visit(new AsmVisitorWrapper.ForDeclaredMethods()
                            .method(testAllMethod, testAllMethodAdvice));
                    builder = builder.visit(new AsmVisitorWrapper.ForDeclaredMethods()
                            .constructor(testAllMethod, testAllConstructorAdvice));
                    // Members that are neither tests nor test-all get the plain advice. The
                    // hierarchy and always-run advice below is added on top of the test advice.
                    builder = builder.visit(new AsmVisitorWrapper.ForDeclaredMethods()
                            .method(not(testMethod.or(testAllMethod)), methodAdvice));
                    builder = builder.visit(new AsmVisitorWrapper.ForDeclaredMethods()
                            .constructor(not(testMethod.or(testAllMethod)), constructorAdvice));
                    builder = builder.visit(new AsmVisitorWrapper.ForDeclaredMethods()
                            .method(hierarchy, hierarchyAdvice));
                    builder = builder.visit(new AsmVisitorWrapper.ForDeclaredMethods()
                            .method(alwaysRun, alwaysRunAdvice));
                    if (selection != null) {
                        Set<String> selections = selection.get(typeDescription.getName());
                        // If the type is absent from selection, all its test methods are
                        // suppressed. If it lists "*", none are. Otherwise tests whose name is not
                        // listed are suppressed. For example, with {"com.A": {"testX"}}, testY in
                        // com.A is suppressed. Overloads share a name, so they are selected
                        // together.
                        if (selections == null || !selections.contains("*")) {
                            // Tests that are not selected get the ignore annotations added
                            builder = builder.visit(new AsmVisitorWrapper.ForDeclaredMethods()
                                    .method(testMethod.and(selections == null
                                                    ? any()
                                                    : not(namedOneOf(selections.toArray(new String[0])))),
                                            new MemberAttributeExtension.ForMethod()
                                                    .attribute(instrumentedType -> (methodVisitor, methodDescription, annotationValueFilter) -> {
                                                        // An ignore annotation the method already declares
                                                        // is skipped, so it is never added twice. Each one
                                                        // added is runtime-visible, and its descriptor is
                                                        // built from the binary name, so "com.x.Skip"
                                                        // becomes "Lcom/x/Skip;".
                                                        for (String ignoreAnnotation : ignoreAnnotations) {
                                                            if (methodDescription.getDeclaredAnnotations().stream().noneMatch(annotation -> annotation.getAnnotationType()
                                                                    .getName()
                                                                    .equals(ignoreAnnotation))) {
                                                                AnnotationVisitor av = methodVisitor.visitAnnotation("L"
                                                                        + ignoreAnnotation.replace('.', '/') + ";", true);
                                                                av.visit("value", "Test execution suppressed by Acme test intelligence.");
                                                                av.visitEnd();
                                                            }
                                                        }
                                                    })));
                        }
                    }
                    return builder;
                })
                .type(isSubTypeOf(ClassLoader.class))
                .transform((builder, typeDescription, classLoader, module, protectionDomain) -> {
                    // Every getResource-prefixed method of a ClassLoader subtype whose first
                    // parameter is a String, such as getResource, getResources or
                    // getResourceAsStream, gets resourceAdvice.
                    builder = builder.visit(new AsmVisitorWrapper.ForDeclaredMethods()
                            .method(ElementMatchers.nameStartsWith("getResource")
                                            .and(takesArgument(0, String.class)),
                                    resourceAdvice));
                    return builder;
                });
        // The ALWAYS_RUN rules are only registered when always-run detection is enabled, after
        // the project and class loader rules.
        if (alwaysRunDetection) {
            for (Map.Entry<String, Set<String>> entry : ALWAYS_RUN.entrySet()) {
                // An empty set targets exactly the named type and gives each of its methods and
                // constructors the advice. Otherwise the rule matches non-interface types that
                // have the named type among their supertypes, and advises only the listed names,
                // such as execute and submit in an Executor implementation.
                if (entry.getValue().isEmpty()) {
                    agentBuilder = agentBuilder.type(named(entry.getKey()))
                            .transform((builder, typeDescription, classLoader, module, protectionDomain) -> {
                                builder = builder.visit(new AsmVisitorWrapper.ForDeclaredMethods()
                                        .invokable(any(), alwaysRunAdvice));
                                return builder;
                            });
                } else {
                    agentBuilder = agentBuilder.type(not(isInterface())
                                    .and(hasSuperType(named(entry.getKey()))))
                            .transform((builder, typeDescription, classLoader, module, protectionDomain) -> {
                                builder = builder.visit(new AsmVisitorWrapper.ForDeclaredMethods()
                                        .invokable(namedOneOf(entry.getValue().toArray(new String[0])), alwaysRunAdvice));
                                return builder;
                            });
                }
            }
        }
        // Registers the transformer. Under the retransformation strategy, matching classes that
        // are already loaded are rewritten as well.
        agentBuilder.installOn(instrumentation);
    }
}
