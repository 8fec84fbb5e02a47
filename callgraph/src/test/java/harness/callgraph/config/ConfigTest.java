/*
 * Checks Config.read on a config file and on inline "@@key:value" strings, that an inline read
 * layers its keys over an earlier result, and which keys and values it rejects with
 * IllegalArgumentException.
 */
package harness.callgraph.config;

import harness.callgraph.writer.Target;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ConfigTest {

    @Test
    public void readsFileLinesAndLayersLaterReadsOnTop() throws Exception {
        File file = File.createTempFile("config", ".txt");
        file.deleteOnExit();
        // The comment and blank lines must be skipped and the spaces around key and value trimmed,
        // and only the first colon may split the line, since the value /tmp/a:b keeps its own
        // colon.
        Files.write(file.toPath(), Arrays.asList("# comment", "", " outDir : /tmp/a:b", "instrPackages: a,b", "logLevel: 2"));

        // The inline read gets the file result as its base, so instrPackages is replaced by c
        // rather than merged with a,b, while outDir and logLevel carry over from the file.
        Config config = Config.read("@@instrPackages:c@@writeTo:NATIVE", Config.read(file.getPath()));

        assertEquals(new File("/tmp/a:b"), config.getOutDir());
        assertArrayEquals(new String[]{"c"}, config.getInstrPackages());
        assertEquals(2, config.getLogLevel());
        assertEquals(Target.NATIVE, config.getWriteTo());
    }

    @Test
    public void rejectsBadLinesAndValuesOutOfRange() throws Exception {
        // These cover an unknown key, a key with no value, out-of-range and non-numeric levels, a
        // zero buffer size, concurrency over the limit, a non-boolean, an unknown target name and
        // a path to no file.
        for (String bad : Arrays.asList("@@color:red", "@@logLevel", "@@logLevel:7", "@@logLevel:x", "@@bufferSize:0",
                "@@writeConcurrency:1001", "@@logConsole:yes", "@@writeTo:json", "/no/such/config")) {
            try {
                Config.read(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
                // the error that the agent prints before the JVM runs untraced
            }
        }
        // The accepted edges are log level 6, zero concurrency, a zero post buffer and a boolean
        // written in upper case.
        Config edges = Config.read("@@logLevel:6@@writeConcurrency:0@@postBufferSize:0@@logConsole:TRUE");
        assertEquals(6, edges.getLogLevel());
        assertEquals(0, edges.getWriteConcurrency());
        assertEquals(0, edges.getPostBufferSize());
        assertTrue(edges.isLogConsole());
    }
}
