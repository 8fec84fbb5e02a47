/*
 * Runs CalculatorChecks and JobChecks under the agent with a filter file that names all of one
 * class and a single method of the other. It then checks that only the selected tests ran and that
 * only their call relations were recorded.
 */
package harness.callgraph.trampoline;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SelectionIT extends AgentRun {

    @Test
    public void runsAndTracesOnlyTheTestsTheFilterFileSelects() throws Exception {
        File filter = folder.newFile();
        Files.write(filter.toPath(), Arrays.asList(FIXTURE + ".CalculatorChecks", FIXTURE + ".JobChecks,loadsResource"));

        File outDir = trace(INSTR + "@@filterFile:" + filter, "CalculatorChecks", "JobChecks");

        // Three tests ran: the two CalculatorChecks tests plus the one selected JobChecks method.
        assertTrue(out, out.contains("OK (3 tests)"));
        Set<String> expected = new TreeSet<>(CALCULATOR);
        expected.addAll(Arrays.asList("JobChecks -> Calculator.negate(int)", "JobChecks.loadsResource() -> fixture.txt"));
        assertEquals(expected, relations(outDir));
    }
}
