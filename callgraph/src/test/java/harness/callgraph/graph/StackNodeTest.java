/*
 * Checks the StackNode string encoding of method, constructor, class and resource nodes: which
 * getters read a segment back and which return null for a kind that lacks it. It also checks how
 * domainHashCode groups nodes. The plain hash is shared by a class and its members, while the
 * extended hash (second argument true) also tells the members apart.
 */
package harness.callgraph.graph;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class StackNodeTest {

    @Test
    public void readsTheSegmentsOfEachKind() {
        // Package, class, name and signature read back unchanged, including the brackets and
        // commas of the signature, and a method node has no file name.
        String method = StackNode.ofMethod("a.b", "C", "run", "(int,java.lang.String[])", true);
        assertTrue(StackNode.isTest(method));
        assertEquals("a.b", StackNode.getPackageName(method));
        assertEquals("C", StackNode.getClassName(method));
        assertEquals("run", StackNode.getMethodName(method));
        assertEquals("(int,java.lang.String[])", StackNode.getSignature(method));
        assertNull(StackNode.getFileName(method));

        // A null package reads back as null, and the empty method name stays empty rather than
        // becoming null.
        String constructor = StackNode.ofMethod(null, "C", "", "()", false);
        assertFalse(StackNode.isTest(constructor));
        assertNull(StackNode.getPackageName(constructor));
        assertEquals("", StackNode.getMethodName(constructor));

        // A class node keeps the test flag but has no method name or signature.
        String type = StackNode.ofClass("a.b", "C", true);
        assertTrue(StackNode.isTest(type));
        assertEquals("C", StackNode.getClassName(type));
        assertNull(StackNode.getMethodName(type));
        assertNull(StackNode.getSignature(type));

        String resource = StackNode.ofResource("app.properties");
        assertTrue(StackNode.isResource(resource));
        assertEquals("app.properties", StackNode.getFileName(resource));
        assertNull(StackNode.getClassName(resource));
        // A resource has no class or member, so its extended hash equals its plain one.
        assertEquals(StackNode.domainHashCode(resource, false), StackNode.domainHashCode(resource, true));
    }

    @Test
    public void membersShareTheClassHashAndDifferInTheExtendedOne() {
        String run = StackNode.ofMethod("a.b", "C", "run", "()", false), stop = StackNode.ofMethod("a.b", "C", "stop", "()", false);

        assertEquals(StackNode.domainHashCode(StackNode.ofClass("a.b", "C", false), false), StackNode.domainHashCode(run, false));
        assertEquals(StackNode.domainHashCode(run, false), StackNode.domainHashCode(stop, false));
        // The extended hash includes the member, so run and stop differ only there.
        assertNotEquals(StackNode.domainHashCode(run, true), StackNode.domainHashCode(stop, true));
    }
}
