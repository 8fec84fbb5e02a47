/*
 * Runs the trampoline with @@maven-agent in a child JVM whose main class prints the argLine
 * property. The printed value must be a -javaagent option carrying the rest of the config, and
 * using it as the option of a second JVM must trace.
 */
package harness.callgraph.trampoline;

import java.io.File;
import java.util.Collections;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MavenAgentIT extends AgentRun {

    @Test
    public void handsTheTracerOnThroughArgLine() throws Exception {
        File outDir = folder.newFolder();
        String config = "@@outDir:" + outDir + INSTR;
        // Whatever follows @@maven-agent in the argument is the config that is handed on.
        run(Collections.emptyMap(), agent("@@maven-agent" + config), FIXTURE + ".PrintArgLine");

        assertEquals("-javaagent:" + new File(JAR).getAbsolutePath() + "=" + config, out);

        // The printed argLine serves verbatim as the JVM option of the second child.
        run(Collections.emptyMap(), out, "org.junit.runner.JUnitCore", FIXTURE + ".CalculatorChecks");
        assertTrue(relations(outDir).contains("CalculatorChecks.adds() -> Calculator.add(int,int)"));
    }

    @Test
    public void keepsAnArgLineAlreadySet() throws Exception {
        // JAVA_TOOL_OPTIONS sets argLine before the agent runs, and with no config there is no '='
        // and -ea follows after a space.
        run(Collections.singletonMap("JAVA_TOOL_OPTIONS", "-DargLine=-ea"), agent("@@maven-agent"), FIXTURE + ".PrintArgLine");

        assertEquals("-javaagent:" + new File(JAR).getAbsolutePath() + " -ea", out);
    }
}
