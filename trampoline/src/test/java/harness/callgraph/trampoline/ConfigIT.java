/*
 * Checks in child JVMs where the agent takes its config from: a file path given as the agent
 * argument, or the HARNESS_AGENT_CONFIG variable, whose keys lose to the argument's. It also
 * checks that a bad key only turns tracing off.
 */
package harness.callgraph.trampoline;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ConfigIT extends AgentRun {

    @Test
    public void readsConfigFileAndEnvironmentUnderTheArgument() throws Exception {
        File outDir = folder.newFolder(), config = folder.newFile();
        Files.write(config.toPath(), Arrays.asList("# fixture config", "", "outDir: " + outDir, "instrPackages: " + FIXTURE));
        // The agent argument here is a file path, not an inline string, and its lines supply
        // outDir and the traced packages.
        run(Collections.emptyMap(), agent(config.getPath()), "org.junit.runner.JUnitCore", FIXTURE + ".CalculatorChecks");
        assertEquals(CALCULATOR, relations(outDir));

        File environmentDir = folder.newFolder(), argumentDir = folder.newFolder();
        // Both sources set outDir and the argument wins, yet writeTo:NATIVE from the environment
        // still applies, since a .cg file appears in the argument's directory.
        run(Collections.singletonMap("HARNESS_AGENT_CONFIG", "@@outDir:" + environmentDir + "@@writeTo:NATIVE"),
                agent("@@outDir:" + argumentDir + INSTR), "org.junit.runner.JUnitCore", FIXTURE + ".CalculatorChecks");
        assertFalse(new File(environmentDir, "cg").exists());
        assertEquals(1, files(argumentDir, ".cg").length);
    }

    @Test
    public void badConfigLeavesTheProgramRunningUntraced() throws Exception {
        // An unknown key makes the agent print an error and leave the JVM untraced: both checks
        // still pass and no cg directory appears.
        File outDir = trace(INSTR + "@@color:red", "CalculatorChecks");

        assertTrue(err, err.contains("unknown key color"));
        assertTrue(out, out.contains("OK (2 tests)"));
        assertFalse(new File(outDir, "cg").exists());
    }
}
