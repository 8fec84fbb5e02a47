/*
 * Serialises call-graph output in a JSON-lines form: each relation or always-run test becomes one
 * JSON object on its own line, while call edges are plain "from,to" integer lines. The static
 * helpers do all of the formatting. The three nested classes only bind those helpers to the hooks
 * of the inherited writers: a single-threaded one, a buffering handler thread and a non-buffering
 * handler thread. Those inherited writers decide when a flush happens and which Writer receives
 * it.
 */
package harness.callgraph.writer;

import harness.callgraph.graph.StackNode;
import harness.callgraph.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.concurrent.BlockingQueue;

public abstract class JsonGraphWriter extends AbstractGraphWriter {

    /**
     * Writes one node object with no trailing newline, so callers can embed it in a larger object.
     * classId is always the hash computed with false. id reuses that hash for a resource name and
     * otherwise is the hash computed with true. Each of package, class, method, params and file
     * appears only when StackNode returns a non-null part, so readers must treat these keys as
     * optional.
     */
    static void writeNode(Writer writer, String nodeName, boolean isAlwaysRun) throws IOException {
        int classHash = StackNode.domainHashCode(nodeName, false);
        writer.append("{\"id\":").append(Integer.toString(StackNode.isResource(nodeName)
                ? classHash
                : StackNode.domainHashCode(nodeName, true)));
        writer.append(",\"classId\":").append(Integer.toString(classHash));
        String packageName = StackNode.getPackageName(nodeName);
        if (packageName != null) {
            writer.append(",\"package\":\"").append(packageName).append("\"");
        }
        String className = StackNode.getClassName(nodeName);
        if (className != null) {
            writer.append(",\"class\":\"").append(className).append("\"");
        }
        String methodName = StackNode.getMethodName(nodeName);
        if (methodName != null) {
            writer.append(",\"method\":\"").append(methodName).append("\"");
        }
        String signature = StackNode.getSignature(nodeName);
        if (signature != null) {
            writer.append(",\"params\":\"").append(signature).append("\"");
        }
        String fileName = StackNode.getFileName(nodeName);
        if (fileName != null) {
            writer.append(",\"file\":\"").append(fileName).append("\"");
        }
        // The flag is written only when set; false is expressed by the key being absent.
        if (isAlwaysRun) {
            writer.append(",\"alwaysRun\":true");
        }
        writer.append("}");
    }

    static void writeRelation(Writer writer, Relation relation) throws IOException {
        writer.append("{\"test\":");
        writeNode(writer, relation.test, false);
        // The key of the second member tells readers the kind, "resource" for resource names and
        // "source" otherwise, giving for example {"test":{...},"source":{...}} on one line.
        writer.append(",\"").append(StackNode.isResource(relation.source) ? "resource" : "source").append("\":");
        writeNode(writer, relation.source, false);
        writer.append("}\n");
    }

    /**
     * Call edges are written as bare comma-separated integers, not JSON; for example, from 3 and
     * to 9 give the line "3,9".
     */
    static void writeCall(Writer writer, Call call) throws IOException {
        writer.append(Integer.toString(call.from)).append(",").append(Integer.toString(call.to)).append("\n");
    }

    static void writeAlwaysRun(Writer writer, String test) throws IOException {
        writer.append("{\"test\":");
        writeNode(writer, test, true);
        writer.append("}\n");
    }

    public static class Singular extends AbstractGraphWriter.Singular {

        public Singular(File folder, int size) {
            super(folder, size);
        }

        Singular(WriterGenerator relationWriter, WriterGenerator callsWriter, int size) {
            super(relationWriter, callsWriter, size);
        }

        @Override
        protected void onFlushRelations(Writer writer) throws IOException {
            for (Relation relation : relations) {
                writeRelation(writer, relation);
            }
        }

        @Override
        protected void onFlushCalls(Writer writer) throws IOException {
            for (Call call : calls) {
                writeCall(writer, call);
            }
        }

        @Override
        protected void onFlushAlwaysRun(Writer writer) throws IOException {
            for (String test : alwaysRun) {
                writeAlwaysRun(writer, test);
            }
        }
    }

    /**
     * Passes the format name "json" and the post-buffer size to the inherited thread; here the
     * flush hook for always-run output reads the inherited nodes collection.
     */
    public static class BufferingHandlerThread extends AbstractGraphWriter.BufferingHandlerThread {

        public BufferingHandlerThread(Logger logger,
                                      File folder,
                                      BlockingQueue<Object> queue,
                                      int size) {
            super(logger, folder, queue, "json", size);
        }

        @Override
        protected void onFlushRelations(Writer writer) throws IOException {
            for (Relation relation : relations) {
                writeRelation(writer, relation);
            }
        }

        @Override
        protected void onFlushCalls(Writer writer) throws IOException {
            for (Call call : calls) {
                writeCall(writer, call);
            }
        }

        @Override
        protected void onFlushTestNodeAlwaysRun(Writer writer) throws IOException {
            for (String fullName : nodes) {
                writeAlwaysRun(writer, fullName);
            }
        }
    }

    /**
     * Hands each entry to the writer as it is flushed, with one call per relation, call or
     * always-run test.
     */
    public static class NonBufferingHandlerThread extends AbstractGraphWriter.NonBufferingHandlerThread {

        public NonBufferingHandlerThread(Logger logger, File folder, BlockingQueue<Object> queue) {
            super(logger, folder, queue, "json");
        }

        @Override
        protected void onFlushRelation(Writer writer, Relation relation) throws IOException {
            writeRelation(writer, relation);
        }

        @Override
        protected void onFlushCall(Writer writer, Call call) throws IOException {
            writeCall(writer, call);
        }

        @Override
        protected void onFlushAlwaysRun(Writer writer, String test) throws IOException {
            writeAlwaysRun(writer, test);
        }
    }
}
