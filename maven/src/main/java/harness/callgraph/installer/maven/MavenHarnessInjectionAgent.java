package harness.callgraph.installer.maven;

import java.io.File;
import java.lang.instrument.Instrumentation;

/**
 * Loaded by the trampoline in a Maven JVM: hands the trampoline on to the test JVMs that surefire
 * and failsafe fork, through the argLine that they read from the system properties.
 */
public class MavenHarnessInjectionAgent {

    public static void premain(String argument, Instrumentation instrumentation) throws Exception {
        // The trampoline jar is on the system class path, since the JVM appends every -javaagent jar
        // to it.
        File jar = new File(ClassLoader.getSystemClassLoader()
                .loadClass("harness.callgraph.trampoline.TrampolineAgent")
                .getProtectionDomain()
                .getCodeSource()
                .getLocation()
                .toURI());
        // The agent option goes in front, so existing options follow it. For example, argLine
        // "-Xmx1g" with argument "A" becomes "-javaagent:/x/t.jar=A -Xmx1g".
        String argLine = System.getProperty("argLine");
        System.setProperty("argLine", "-javaagent:" + jar.getAbsolutePath()
                + (argument == null ? "" : "=" + argument)
                + (argLine == null ? "" : " " + argLine));
    }
}
