/*
 * Writes call-graph output as plain text lines: nodes as their full names, relations as two
 * consecutive name lines (test, then source), and calls as "from,to" integer lines. Always-run
 * tests are marked only by having their first character replaced with 'A'. The nested classes
 * connect these helpers to the same three inherited writer variants as the JSON format, passing
 * the name "cg" where a format is needed.
 */
package harness.callgraph.writer;

import harness.callgraph.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.concurrent.BlockingQueue;

public abstract class NativeGraphWriter extends AbstractGraphWriter {

    static void writeNode(Writer writer, String fullName, boolean isAlwaysRun) throws IOException {
        // For an always-run node the first character of the name is dropped and replaced by 'A',
        // so "xFoo" is written as "AFoo". The name must be non-empty, since appending the range
        // 1..0 of an empty string throws IndexOutOfBoundsException.
        if (isAlwaysRun) {
            writer.append("A").append(fullName, 1, fullName.length());
        } else {
            writer.append(fullName);
        }
        writer.append("\n");
    }

    /**
     * Unlike the JSON form, no key records whether the second name is a resource; the two lines
     * are told apart only by their order.
     */
    static void writeRelation(Writer writer, Relation relation) throws IOException {
        writeNode(writer, relation.test, false);
        writeNode(writer, relation.source, false);
    }

    static void writeCall(Writer writer, Call call) throws IOException {
        writer.append(Integer.toString(call.from)).append(",").append(Integer.toString(call.to)).append("\n");
    }

    static void writeAlwaysRun(Writer writer, String test) throws IOException {
        writeNode(writer, test, true);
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
     * The flush hook for always-run output writes every name in the inherited nodes collection
     * with the 'A' marker.
     */
    public static class BufferingHandlerThread extends AbstractGraphWriter.BufferingHandlerThread {

        public BufferingHandlerThread(Logger logger,
                                      File folder,
                                      BlockingQueue<Object> queue,
                                      int size) {
            super(logger, folder, queue, "cg", size);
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
     * Writes each entry immediately through the helpers as the inherited thread flushes it.
     */
    public static class NonBufferingHandlerThread extends AbstractGraphWriter.NonBufferingHandlerThread {

        public NonBufferingHandlerThread(Logger logger, File folder, BlockingQueue<Object> queue) {
            super(logger, folder, queue, "cg");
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
