package harness.callgraph.logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Writes to a log file of its own inside the output directory, so JVMs sharing that directory
 * never write to the same file.
 */
public class FileTarget implements LogTarget {

    private final PrintWriter writer;

    private final int level;

    public FileTarget(File outDir, int level) throws IOException {
        this.writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(
                new File(outDir, "harness-agent-" + UUID.randomUUID() + ".log")), StandardCharsets.UTF_8));
        this.level = level;
    }

    @Override
    public void print(String message, int level) {
        if (level <= this.level) {
            writer.print(message);
        }
    }

    @Override
    public void printTrace(Throwable t, int level) {
        if (level <= this.level) {
            t.printStackTrace(writer);
        }
    }

    @Override
    public void flush() {
        writer.flush();
    }

    @Override
    public void close() {
        writer.close();
    }
}
