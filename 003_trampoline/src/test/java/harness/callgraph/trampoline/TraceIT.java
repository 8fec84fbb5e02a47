package harness.callgraph.trampoline;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TraceIT extends AgentRun {

    @Test
    public void tracesJUnitRunIntoOutDir() throws Exception {
        File outDir = trace("@@instrPackages:" + FIXTURE, "CalculatorChecks");

        assertTrue(out, out.contains("OK (2 tests)"));
        assertEquals(new HashSet<>(Arrays.asList(
                "CalculatorChecks.adds() -> Calculator.add(int,int)",
                "CalculatorChecks.negatesAndJoins() -> Calculator.negate(int)",
                "CalculatorChecks.negatesAndJoins() -> Calculator.join(java.lang.String[])")), relations(outDir));
        assertEquals(1, files(outDir, ".csv").length);
    }
}
