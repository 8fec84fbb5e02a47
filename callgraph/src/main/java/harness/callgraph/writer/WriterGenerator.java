/*
 * Supplies a Writer on demand, letting callers defer opening output.
 */
package harness.callgraph.writer;

import java.io.IOException;
import java.io.Writer;

@FunctionalInterface
public interface WriterGenerator {

    Writer open() throws IOException;
}
