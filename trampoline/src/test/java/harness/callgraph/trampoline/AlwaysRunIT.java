/*
 * Runs JobChecks in a traced child JVM to check both always-run features. One is a hierarchy type
 * whose test gets tied to several types; the other marks tests always-run by annotation, by
 * detection or by a relations limit.
 */
package harness.callgraph.trampoline;

import java.util.Set;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AlwaysRunIT extends AgentRun {

    @Test
    public void tiesAHierarchyTestToTheBaseAndItsLoadedSubtypes() throws Exception {
        // With sdkHierarchy naming the fixture's Hierarchy type, usesShapes must be tied to both
        // Shape and Square.
        Set<String> relations = relations(trace(INSTR + "@@sdkHierarchy:" + FIXTURE + ".Hierarchy", "JobChecks"));

        assertTrue(relations.toString(), relations.contains("JobChecks.usesShapes() -> Shape"));
        assertTrue(relations.toString(), relations.contains("JobChecks.usesShapes() -> Square"));
    }

    @Test
    public void marksAnnotatedConcurrentAndLongTestsAlwaysRun() throws Exception {
        // The Always annotation, alwaysRunDetection and a limit of 3 relations per test are all
        // active at once, and loadsResource must escape every one of them.
        Set<String> relations = relations(trace(INSTR + "@@sdkAlwaysRun:" + FIXTURE + ".Always@@alwaysRunDetection:true@@relationsPerTest:3", "JobChecks"));

        for (String test : new String[]{"alwaysRuns", "startsThread", "usesExecutor", "manyCalls"}) {
            assertTrue(test + " in " + relations, relations.contains("JobChecks." + test + "() alwaysRun"));
        }
        assertFalse(relations.toString(), relations.contains("JobChecks.loadsResource() alwaysRun"));
    }
}
