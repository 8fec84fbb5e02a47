/*
 * Traces a JUnit run of CalculatorChecks with the base options and checks the test result, the
 * recorded relations and that exactly one CSV file was written.
 */
package harness.callgraph.trampoline;

import java.io.File;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TraceIT extends AgentRun {

    @Test
    public void tracesJUnitRunIntoOutDir() throws Exception {
        File outDir = trace(INSTR, "CalculatorChecks");

        assertTrue(out, out.contains("OK (2 tests)"));
        assertEquals(CALCULATOR, relations(outDir));
        assertEquals(1, files(outDir, ".csv").length);
    }
}
