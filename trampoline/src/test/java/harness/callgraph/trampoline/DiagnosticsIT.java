/*
 * Checks the agent's diagnostics in a child JVM: its log file, the console log, the explain report
 * for one named method and the callback trace on standard error. It then checks that
 * packageInference finds the fixture package from class-path directories without instrPackages,
 * also for a directory whose path holds a space.
 */
package harness.callgraph.trampoline;

import harness.callgraph.fixture.Calculator;
import harness.callgraph.fixture.CalculatorChecks;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DiagnosticsIT extends AgentRun {

    @Test
    public void logsExplainsAndTracesCallbacks() throws Exception {
        // logLevel 3 admits info lines, logConsole copies them to standard output, explain names
        // Calculator#add and traceConsole prints callback entries to standard error.
        File outDir = trace(INSTR + "@@logLevel:3@@logConsole:true@@explain:" + FIXTURE + ".Calculator#add@@traceConsole:true", "CalculatorChecks");

        // FileTarget names each log harness-agent-<random UUID>.log, so the test finds it by
        // prefix and suffix, and one JVM leaves exactly one.
        File[] logs = outDir.listFiles((directory, name) -> name.startsWith("harness-agent-") && name.endsWith(".log"));
        assertEquals(1, logs.length);
        List<String> log = Files.readAllLines(logs[0].toPath());
        assertTrue(log.get(0), log.get(0).contains("Initializing Harness call graph agent"));
        // List.contains needs a line equal to this text, so the setting sits on a line of its own
        // without the prefix that Logger adds.
        assertTrue(log.contains("instrPackages=[" + FIXTURE + "]"));

        assertTrue(out, out.contains("Initializing Harness call graph agent"));
        // Only add is explained, so there is exactly one Discovered line, and its node id has the
        // form #Calculator#add#(int,int).
        List<String> discovered = Arrays.stream(out.split("\n")).filter(line -> line.contains("Discovered")).collect(Collectors.toList());
        assertEquals(1, discovered.size());
        assertTrue(discovered.get(0), discovered.get(0).contains("#Calculator#add#(int,int)"));
        assertTrue(err, err.contains("HARNESS/Enter"));
    }

    @Test
    public void infersTheTracedPackagesFromClassPathDirectories() throws Exception {
        // With no instrPackages, inference alone must find the fixture package in the built class
        // directory.
        assertEquals(CALCULATOR, relations(trace("@@packageInference:true", "CalculatorChecks")));

        // The location of a directory whose path holds a space comes URL-encoded.
        fixtures = new File(folder.getRoot(), "fixture classes");
        // The copies keep the package layout, and since this directory comes first on the child's
        // class path, the fixtures load from it.
        File classes = new File(fixtures, FIXTURE.replace('.', '/'));
        assertTrue(classes.mkdirs());
        for (Class<?> type : Arrays.asList(Calculator.class, CalculatorChecks.class)) {
            Files.copy(type.getResourceAsStream(type.getSimpleName() + ".class"), new File(classes, type.getSimpleName() + ".class").toPath());
        }
        assertEquals(CALCULATOR, relations(trace("@@packageInference:true", "CalculatorChecks")));
    }
}
