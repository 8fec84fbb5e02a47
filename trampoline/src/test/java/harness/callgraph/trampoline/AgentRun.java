package harness.callgraph.trampoline;

import harness.callgraph.fixture.CalculatorChecks;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertTrue;

/**
 * Test helper: starts child JVMs with the built trampoline jar as -javaagent on the fixtures and
 * reads what they leave in OUTDIR/cg.
 */
public abstract class AgentRun {

    /**
     * JAR comes from the agent.jar system property. INSTR limits instrumentation to the fixture
     * package.
     */
    static final String JAR = System.getProperty("agent.jar"), FIXTURE = "harness.callgraph.fixture",
            INSTR = "@@instrPackages:" + FIXTURE;

    /**
     * What CalculatorChecks reaches, as {@link #relations} gives it.
     */
    static final Set<String> CALCULATOR = new TreeSet<>(Arrays.asList(
            "CalculatorChecks.adds() -> Calculator.add(int,int)",
            "CalculatorChecks.negatesAndJoins() -> Calculator.negate(int)",
            "CalculatorChecks.negatesAndJoins() -> Calculator.join(java.lang.String[])"));

    /**
     * NODE takes each node object up to its first closing brace. FIELD gives a key and its string
     * value, with group 2 null for a literal true.
     */
    private static final Pattern NODE = Pattern.compile("\"(?:test|source|resource)\":\\{([^}]*)}"),
            FIELD = Pattern.compile("\"(class|method|params|file|alwaysRun)\":(?:\"([^\"]*)\"|true)");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * What the last child JVM printed.
     */
    String out, err;

    /**
     * A directory that the child JVM takes fixtures from before their built classes, if set.
     */
    File fixtures;

    /**
     * Runs the fixture checks through JUnitCore with the agent traced into a new OUTDIR, which it
     * returns; config holds more inline keys.
     */
    File trace(String config, String... checks) throws Exception {
        File outDir = folder.newFolder();
        // The child runs JUnitCore with each check as a fully qualified class name.
        List<String> arguments = new ArrayList<>(Collections.singletonList("org.junit.runner.JUnitCore"));
        for (String check : checks) {
            arguments.add(FIXTURE + "." + check);
        }
        run(Collections.emptyMap(), agent("@@outDir:" + outDir + config), arguments.toArray(new String[0]));
        return outDir;
    }

    static String agent(String config) {
        return "-javaagent:" + JAR + "=" + config;
    }

    void run(Map<String, String> environment, String option, String... arguments) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), option, "-cp", classPath()));
        command.addAll(Arrays.asList(arguments));
        ProcessBuilder builder = new ProcessBuilder(command);
        // The parent's HARNESS_AGENT_CONFIG is removed so it reaches the child only when a test
        // passes it.
        builder.environment().remove("HARNESS_AGENT_CONFIG");
        builder.environment().putAll(environment);
        File out = folder.newFile(), err = folder.newFile();
        Process process = builder.redirectOutput(out).redirectError(err).start();
        // A child still running after 2 minutes fails the test.
        assertTrue("child JVM hangs", process.waitFor(2, TimeUnit.MINUTES));
        this.out = read(out);
        this.err = read(err);
    }

    private String classPath() throws Exception {
        // Fixtures go first so their classes win over the built ones.
        StringBuilder classPath = new StringBuilder(fixtures == null ? "" : fixtures + File.pathSeparator);
        // Each jar or folder holding the fixtures, JUnit or Hamcrest goes on the class path.
        for (Class<?> type : Arrays.asList(CalculatorChecks.class, org.junit.Test.class, org.hamcrest.Matcher.class)) {
            classPath.append(new File(type.getProtectionDomain().getCodeSource().getLocation().toURI())).append(File.pathSeparator);
        }
        return classPath.toString();
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    static File[] files(File outDir, String suffix) {
        File[] files = new File(outDir, "cg").listFiles((directory, name) -> name.endsWith(suffix));
        // listFiles returns null when cg does not exist, and that case reads as no files.
        return files == null ? new File[0] : files;
    }

    /**
     * Each JSON coverage line as "Test.method() -> Class.method(params)", with a class node as its
     * bare name, a resource as its file name and an always-run line as "Test.method() alwaysRun".
     */
    static Set<String> relations(File outDir) throws IOException {
        Set<String> relations = new TreeSet<>();
        for (File file : files(outDir, ".json")) {
            for (String line : Files.readAllLines(file.toPath())) {
                StringBuilder relation = new StringBuilder();
                Matcher node = NODE.matcher(line);
                while (node.find()) {
                    // Nodes in one line are joined with " -> ".
                    relation.append(relation.length() == 0 ? "" : " -> ");
                    Matcher field = FIELD.matcher(node.group(1));
                    while (field.find()) {
                        // "method" is prefixed with a dot and params follow directly, so class
                        // Calculator, method add and params (int,int) give
                        // "Calculator.add(int,int)".
                        relation.append(field.group(1).equals("method") ? "." : "")
                                .append(field.group(2) == null ? " alwaysRun" : field.group(2));
                    }
                }
                // Lines are collected in a sorted set, so duplicates across files count once.
                relations.add(relation.toString());
            }
        }
        return relations;
    }
}
