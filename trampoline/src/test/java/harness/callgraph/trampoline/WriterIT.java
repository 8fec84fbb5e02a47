/*
 * Traces CalculatorChecks with different writer options added after INSTR. It checks the native
 * file's line pairs, that NONE writes nothing, and that coverage JSON, concurrency and buffer-size
 * settings all give the default relations.
 */
package harness.callgraph.trampoline;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class WriterIT extends AgentRun {

    @Test
    public void writesEachFormat() throws Exception {
        File[] cg = files(trace(INSTR + "@@writeTo:NATIVE", "CalculatorChecks"), ".cg");
        assertEquals(1, cg.length);
        List<String> lines = Files.readAllLines(cg[0].toPath());
        Set<String> pairs = new TreeSet<>();
        // Lines come in pairs, a T line then an M line; each regex strips the letter and the first
        // two '#' fields, leaving package#class#method#(params).
        for (int index = 0; index < lines.size(); index += 2) {
            pairs.add(lines.get(index).replaceFirst("^T[^#]*#[^#]*#", "") + " -> " + lines.get(index + 1).replaceFirst("^M[^#]*#[^#]*#", ""));
        }
        assertEquals(new TreeSet<>(Arrays.asList(
                "harness.callgraph.fixture#CalculatorChecks#adds#() -> harness.callgraph.fixture#Calculator#add#(int,int)",
                "harness.callgraph.fixture#CalculatorChecks#negatesAndJoins#() -> harness.callgraph.fixture#Calculator#negate#(int)",
                "harness.callgraph.fixture#CalculatorChecks#negatesAndJoins#() -> harness.callgraph.fixture#Calculator#join#(java.lang.String[])")), pairs);

        // The empty suffix matches every file name, so this asserts the output directory holds no
        // files at all.
        assertEquals(0, files(trace(INSTR + "@@writeTo:NONE", "CalculatorChecks"), "").length);

        assertEquals(CALCULATOR, relations(trace(INSTR + "@@writeTo:COVERAGE_JSON", "CalculatorChecks")));
    }

    @Test
    public void everyWriterModeGivesTheSameRelations() throws Exception {
        for (String mode : Arrays.asList("@@writeConcurrency:0", "@@preBufferSize:2", "@@postBufferSize:0")) {
            assertEquals(mode, CALCULATOR, relations(trace(INSTR + mode, "CalculatorChecks")));
        }
    }
}
