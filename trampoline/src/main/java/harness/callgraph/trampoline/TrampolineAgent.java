/*
 * Java agent entry point that unpacks bundled jar resources to temporary files and forwards the
 * argument and Instrumentation to an agent loaded from them. A "@@maven-agent" prefix selects the
 * Maven injection agent; otherwise the boot jar joins the bootstrap path and the tracer starts, at
 * most once.
 */
package harness.callgraph.trampoline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.JarFile;

public class TrampolineAgent {

    /**
     * Set before the boot jar is appended, so a later call without the Maven prefix does nothing
     * even if the first attempt failed.
     */
    private static boolean applied = false;

    public static void premain(String argument, Instrumentation inst) {
        try {
            if (argument != null && argument.startsWith("@@maven-agent")) {
                // The parent is the system loader's parent, so the loaded agent does not see the
                // application class path.
                ClassLoader cl = new URLClassLoader(new URL[]{toFile("maven-agent").toURI().toURL()}, ClassLoader.getSystemClassLoader().getParent());
                Class.forName("harness.callgraph.installer.maven.MavenHarnessInjectionAgent", false, cl)
                        .getMethod("premain", String.class, Instrumentation.class)
                        .invoke(null, argument.equals("@@maven-agent") ? null : argument.substring("@@maven-agent".length()), inst);
            } else if (!applied) {
                applied = true;
                // Appended before the tracer loads, so its classes can reach the boot jar through
                // delegation.
                inst.appendToBootstrapClassLoaderSearch(new JarFile(toFile("callgraph-boot")));
                ClassLoader cl = new URLClassLoader(new URL[]{toFile("callgraph-agent").toURI().toURL()}, ClassLoader.getSystemClassLoader().getParent());
                Class.forName("harness.callgraph.Tracer", false, cl)
                        .getMethod("premain", String.class, Instrumentation.class)
                        .invoke(null, argument, inst);
            }
        } catch (Throwable t) {
            // Failures are only printed, so the application still starts.
            t.printStackTrace();
        }
    }

    // copies the bundled jar resource with the given name into a temporary file
    private static File toFile(String name) throws IOException {
        try (InputStream inputStream = TrampolineAgent.class.getResourceAsStream("/" + name + ".jar")) {
            File file = File.createTempFile(name, ".jar");
            try (FileOutputStream outputStream = new FileOutputStream(file)) {
                byte[] buffer = new byte[1024];
                int length;
                while ((length = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, length);
                }
            }
            return file;
        }
    }
}
