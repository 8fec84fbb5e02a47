/*
 * Checks which code counts as a test and what reaches the output. Class-level work goes to the
 * class node, tests are picked out by default or by a configured annotation, reflection accessors
 * stay out, and a loaded resource is tied to its test.
 */
package harness.callgraph.trampoline;

import java.io.File;
import java.util.Collections;
import java.util.Set;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ScopingIT extends AgentRun {

    @Test
    public void tiesSetUpToTheClassAndPicksOutTestsBySpecAndAnnotation() throws Exception {
        Set<String> relations = relations(trace(INSTR, "JobChecks", "LegacyChecks"));
        // A bare class name as the source means the call was tied to the class, not to one test
        // method.
        assertTrue(relations.toString(), relations.contains("JobChecks -> Calculator.negate(int)"));
        assertTrue(relations.toString(), relations.contains("LegacyChecks.testJoins() -> Calculator.join(java.lang.String[])"));

        File outDir = folder.newFolder();
        // With testAnnotations set to the fixture's Check annotation, Checked runs as its own main
        // class, and only its checked method yields a relation.
        run(Collections.emptyMap(), agent("@@outDir:" + outDir + INSTR + "@@testAnnotations:" + FIXTURE + ".Check"), FIXTURE + ".Checked");
        assertEquals(Collections.singleton("Checked.checked() -> Calculator.add(int,int)"), relations(outDir));
    }

    @Test
    public void leavesGeneratedReflectionAccessorsAlone() throws Exception {
        // Even with jdk.internal.reflect among the traced packages, the reflective call must show
        // as reflects() to negate with no accessor node between them.
        Set<String> relations = relations(trace(INSTR + ",jdk.internal.reflect", "JobChecks"));

        assertTrue(relations.toString(), relations.contains("JobChecks.reflects() -> Calculator.negate(int)"));
        assertFalse(relations.toString(), relations.toString().contains("GeneratedMethodAccessor"));
    }

    @Test
    public void tiesALoadedResourceToItsTest() throws Exception {
        Set<String> relations = relations(trace(INSTR, "JobChecks"));

        // The resource appears under its file name as the target.
        assertTrue(relations.toString(), relations.contains("JobChecks.loadsResource() -> fixture.txt"));
    }
}
