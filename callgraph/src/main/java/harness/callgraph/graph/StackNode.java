/*
 * Encodes and decodes the string identifiers passed through the call graph. A node is a
 * one-character kind marker followed by '#'-separated segments: basic hash, extended hash,
 * package, class and, for methods, method name and signature. Resources carry one hash and a file
 * name. The getters read segments back by position, and isTest picks the nodes that open a test
 * scope.
 */
package harness.callgraph.graph;

import java.util.Objects;

public class StackNode {

    private static final char SEPARATOR = '#';

    /**
     * Kind markers: M plain method, C plain class, R resource, T single test method, A whole test
     * class.
     */
    private static final char
            METHOD = 'M',
            CLASS = 'C',
            RESOURCE = 'R',
            TEST = 'T',
            ALL = 'A';

    private StackNode() {
        throw new UnsupportedOperationException();
    }

    /**
     * With placeholder hashes h1 and h2, ofClass("a.b", "Foo", false) yields "Ch1#h2#a.b#Foo"; a
     * null package becomes an empty segment, which getPackageName reads back as null.
     */
    public static String ofClass(String packageName, String className, boolean test) {
        return "" + (test ? ALL : CLASS) +
                toDomainHashCode(packageName, className, null, null, null, false) +
                SEPARATOR +
                toDomainHashCode(packageName, className, null, null, null, true) +
                SEPARATOR +
                (packageName == null ? "" : packageName) +
                SEPARATOR +
                className;
    }

    /**
     * An empty method name is read back by getMethodName as an empty string, not null.
     */
    public static String ofMethod(String packageName, String className, String methodName, String signature, boolean test) {
        return "" + (test ? TEST : METHOD) +
                toDomainHashCode(packageName, className, null, methodName, signature, false) +
                SEPARATOR +
                toDomainHashCode(packageName, className, null, methodName, signature, true) +
                SEPARATOR +
                (packageName == null ? "" : packageName) +
                SEPARATOR +
                className +
                SEPARATOR +
                methodName +
                SEPARATOR +
                signature;
    }

    public static String ofResource(String fileName) {
        return "" + RESOURCE + toDomainHashCode(null, null, fileName, null, null, false) +
                SEPARATOR +
                fileName;
    }

    public static String getPackageName(String node) {
        return node.charAt(0) == RESOURCE ? null : segment(node, 2);
    }

    public static String getClassName(String node) {
        return node.charAt(0) == RESOURCE ? null : segment(node, 3);
    }

    public static String getMethodName(String node) {
        return node.charAt(0) == RESOURCE || node.charAt(0) == CLASS || node.charAt(0) == ALL ? null : segment(node, 4, "");
    }

    public static String getSignature(String node) {
        return node.charAt(0) == RESOURCE || node.charAt(0) == CLASS || node.charAt(0) == ALL ? null : segment(node, 5);
    }

    public static String getFileName(String node) {
        return node.charAt(0) == RESOURCE ? segment(node, 1) : null;
    }

    public static boolean isTest(String node) {
        return node.charAt(0) == TEST || node.charAt(0) == ALL;
    }

    public static boolean isResource(String node) {
        return node.charAt(0) == RESOURCE;
    }

    /**
     * Sums each field's hash XORed with a fixed label hash; null fields hash to zero before the
     * XOR and the int sum wraps on overflow. Extended codes add method and signature; a non-null
     * file name includes every field.
     */
    private static int toDomainHashCode(String packageName, String className, String fileName, String methodName, String signature, boolean extended) {
        int id = 0;
        id += Objects.hashCode(packageName) ^ "package".hashCode();
        id += Objects.hashCode(className) ^ "class".hashCode();
        if (fileName != null) {
            id += Objects.hashCode(methodName) ^ "method".hashCode();
            id += Objects.hashCode(signature) ^ "params".hashCode();
            id += Objects.hashCode(fileName) ^ "file".hashCode();
        } else if (extended) {
            id += Objects.hashCode(methodName) ^ "method".hashCode();
            id += Objects.hashCode(signature) ^ "params".hashCode();
        }
        return id;
    }

    public static int domainHashCode(String node, boolean extended) {
        // Non-resource nodes keep the extended hash in segment 1; resources have only segment 0,
        // so they always return their single hash.
        String segment = segment(node, extended && node.charAt(0) != RESOURCE ? 1 : 0);
        return segment == null ? 0 : Integer.parseInt(segment);
    }

    private static String segment(String node, int count) {
        return segment(node, count, null);
    }

    /**
     * Counts separators from index 1, past the kind marker: count reaching zero marks the segment
     * start, one more separator its end. For "C12#34#a.b#Foo" with count 2, left lands after the
     * second '#' and right at the third, giving "a.b". Too few separators return null; an empty
     * segment returns the given default.
     */
    private static String segment(String node, int count, String empty) {
        int left = 1, right = node.length();
        for (int index = left; index < right; index++) {
            if (node.charAt(index) == SEPARATOR) {
                if (--count == 0) {
                    left = index + 1;
                } else if (count == -1) {
                    right = index;
                    break;
                }
            }
        }
        if (count > 0) {
            return null;
        }
        return left == right ? empty : node.substring(left, right);
    }
}
