/*
 * Sets up call-graph tracing when the JVM starts, using this agent's premain entry point. It
 * layers configuration from the HARNESS_AGENT_CONFIG environment variable and the agent argument,
 * then creates log targets and a logger keyed by process id. Next it builds the write target and
 * call recorder and registers a ShutdownHook that closes them and the log targets at exit. Finally
 * it gathers annotation names, test specs and an optional method selection, then installs the
 * dispatcher chain in TraceDispatcher.INSTANCE before handing everything to
 * ByteBuddyInstrumentation.
 */
package harness.callgraph;

import harness.callgraph.boot.TraceDispatcher;
import harness.callgraph.config.Config;
import harness.callgraph.graph.CallRecorder;
import harness.callgraph.graph.ExplainingCallRecorder;
import harness.callgraph.instrumentation.bytebuddy.ByteBuddyInstrumentation;
import harness.callgraph.instrumentation.dispatcher.FilteringDispatcher;
import harness.callgraph.instrumentation.dispatcher.RecordingDispatcher;
import harness.callgraph.instrumentation.dispatcher.StackTracingDispatcher;
import harness.callgraph.instrumentation.dispatcher.SuppressingDispatcher;
import harness.callgraph.logger.ConsoleTarget;
import harness.callgraph.logger.FileTarget;
import harness.callgraph.logger.LogTarget;
import harness.callgraph.logger.Logger;
import harness.callgraph.writer.Target;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.Instrumentation;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import static java.util.stream.Collectors.collectingAndThen;
import static java.util.stream.Collectors.groupingBy;
import static java.util.stream.Collectors.toSet;

/**
 * This premain class is used as an entry point for the Harness Java call graph agent. When this agent
 * JAR file is specified in the command line arguments for a JVM program, this program will trace JVM
 * method calls and writes its results to an output directory.
 */
public class Tracer {

  /**
   * The entry point of the Java agent.
   *
   * @param argument        An argument that is passed onto this agent or {@code null}.
   * @param instrumentation The JVM instance to instrument triggered by this execution.
   */
  public static void premain(String argument, Instrumentation instrumentation) {
    // Throwable is caught so that a setup failure, including the rethrow from doPremain, only
    // prints a stack trace instead of propagating out of premain.
    try {
      doPremain(argument, instrumentation);
    } catch (Throwable t) {
      new Throwable("Failed to initialize Harness call graph agent", t).printStackTrace();
    }
  }

  private static void doPremain(String argument, Instrumentation instrumentation) throws IOException {
    // Start from defaults. Config.read overwrites only the keys it finds and returns the config
    // unchanged for a null or empty argument. The agent argument is read last, so it wins: if the
    // environment sets logLevel:3 and the argument sets logLevel:1, the result is 1.
    Config config = new Config();

    String defaults = System.getenv("HARNESS_AGENT_CONFIG");
    if (defaults != null)
      config = Config.read(defaults, config);
    config = Config.read(argument, config);

    Properties properties = new Properties();
    // The version and build time from this resource are used only in the start-up log line,
    // falling back to "<unknown>" when a key is absent.
    try (InputStream inputStream = Tracer.class.getClassLoader().getResourceAsStream("harness-agent.properties")) {
      properties.load(inputStream);
    }

    File output = config.getOutDir();
    // mkdirs is attempted only when the path is not already a directory, and failing to create it
    // aborts setup before any log file is opened.
    if (!output.isDirectory() && !output.mkdirs()) {
      throw new IllegalArgumentException("Cannot find or create output directory: " + output);
    }

    List<LogTarget> logTargets = new ArrayList<>();
    // Logging is off at level 0, leaving the list empty. The console target is added only
    // alongside the file target, never on its own.
    if (config.getLogLevel() > 0) {
      logTargets.add(new FileTarget(output, config.getLogLevel()));
      if (config.isLogConsole()) {
        logTargets.add(new ConsoleTarget());
      }
    }

    Logger logger;
    String command;
    try {
      // The runtime name is split at '@' and the part before it becomes the logger's identifier;
      // for example "4321@build" gives "4321". A name without '@', or with '@' first, is kept
      // whole.
      RuntimeMXBean mx = ManagementFactory.getRuntimeMXBean();
      String name = mx.getName();
      int index = name.indexOf('@');
      if (index > 0) {
        name = name.substring(0, index);
      }

      logger = new Logger(name, config.getLogLevel(), logTargets);
      command = String.join(" ", mx.getInputArguments());
    } catch (Throwable t) {
      // If JVM details cannot be read, a random UUID gives the logger a unique name and the
      // command is logged as "<unknown>".
      logger = new Logger(UUID.randomUUID().toString(), config.getLogLevel(), logTargets);
      logger.warn("Failed to resolve JVM process information, using UUID as identifier", t);
      command = "<unknown>";
    }

    try {
      logger.info("Initializing Harness call graph agent version {} built at {} for execution {} "
              + "with config: {}",
          properties.getProperty("version", "<unknown>"),
          properties.getProperty("time", "<unknown>"),
          command,
          config.toConfigString());

      // Only the two highest log levels (5 and 6, the maximum Config accepts) dump the full
      // environment and system properties.
      if (config.getLogLevel() >= 5) {
        logger.debug("Executing in environment {} with properties {}", System.getenv(), System.getProperties());
      }

      // Graph output goes to a "cg" subfolder of the output directory, separate from the log file
      // created earlier.
      File folder = new File(config.getOutDir(), "cg");
      if (!folder.isDirectory() && !folder.mkdirs()) {
        throw new IllegalArgumentException("Cannot find or create graph directory: " + folder);
      }

      Target.Resolved writeTarget = config.getWriteTo().resolve(
          logger,
          folder,
          config.getWriteConcurrency(),
          config.getPreBufferSize(),
          config.getBufferSize(),
          config.getPostBufferSize(),
          config.getQueueTimeout(),
          config.isCumulativeTimeout());

      // Each explain entry is "Class" or "Class#method"; entries are grouped by class and their
      // methods merged, and text after a second '#' is dropped. For example ["a.B#m", "a.B#n",
      // "c.D"] gives {a.B: {m, n}, c.D: {}}.
      Map<String, Set<String>> explained = Arrays.stream(config.getExplain())
          .map(explain -> {
            String[] segments = explain.split("#");
            if (segments.length == 1) {
              return new AbstractMap.SimpleEntry<>(explain, Collections.<String>emptySet());
            } else {
              return new AbstractMap.SimpleEntry<>(segments[0], Collections.singleton(segments[1]));
            }
          })
          .collect(groupingBy(Map.Entry::getKey,
              collectingAndThen(toSet(), m -> m.stream()
                  .flatMap(e -> e.getValue().stream())
                  .collect(toSet()))));

      // A non-empty explain map selects ExplainingCallRecorder; otherwise the plain CallRecorder
      // is used.
      CallRecorder recorder = explained.isEmpty()
          ? new CallRecorder(logger, writeTarget, config.getRelationsPerTest())
          : new ExplainingCallRecorder(logger, writeTarget, config.getRelationsPerTest(), explained);
      // The hook is registered as soon as the recorder and writer exist, so they are still closed
      // at exit if a later setup step throws.
      Runtime.getRuntime().addShutdownHook(new ShutdownHook(logger, recorder, logTargets, writeTarget));

      // Empty entries, such as the single "" produced by splitting an empty value, are dropped,
      // and each prefix is made to end with a dot: "com.acme" becomes "com.acme.".
      Set<String> includes = Arrays.stream(config.getInstrPackages())
          .filter(pkg -> !pkg.isEmpty())
          .map(pkg -> pkg.endsWith(".") ? pkg : (pkg + "."))
          .collect(toSet());

      // Built-in JUnit 4, JUnit 5 and TestNG names are always present; configured names are only
      // added to them, never replace them.
      Set<String> testAnnotations = new HashSet<>(Arrays.asList(
          "org.junit.Test",
          "org.junit.jupiter.api.Test",
          "org.testng.annotations.Test"));
      testAnnotations.addAll(Arrays.stream(config.getTestAnnotations())
          .filter(annotation -> !annotation.isEmpty())
          .collect(toSet()));

      Set<String> testAllAnnotations = new HashSet<>(Arrays.asList(
          "org.junit.Before",
          "org.junit.BeforeClass",
          "org.junit.After",
          "org.junit.AfterClass",
          "org.junit.jupiter.api.BeforeEach",
          "org.junit.jupiter.api.BeforeAll",
          "org.junit.jupiter.api.AfterEach",
          "org.junit.jupiter.api.AfterAll",
          "org.testng.annotations.BeforeMethod",
          "org.testng.annotations.AfterMethod",
          "org.testng.annotations.BeforeTest",
          "org.testng.annotations.AfterTest",
          "org.testng.annotations.BeforeClass",
          "org.testng.annotations.AfterClass"));
      testAllAnnotations.addAll(Arrays.stream(config.getTestAllAnnotations())
          .filter(annotation -> !annotation.isEmpty())
          .collect(toSet()));

      Set<String> ignoreAnnotations = new HashSet<>(Arrays.asList(
          "org.junit.Ignore",
          "org.junit.jupiter.api.Disabled",
          "org.testng.annotations.Ignore"));
      ignoreAnnotations.addAll(Arrays.stream(config.getIgnoreAnnotations())
          .filter(annotation -> !annotation.isEmpty())
          .collect(toSet()));

      // Specs take the form "Class/methodPattern", as in the two built-in entries.
      Set<String> testSpecs = new HashSet<>(Arrays.asList(
          "org.scalatest.TestSuite/<init>",
          "junit.framework.TestCase/test.*"));
      testSpecs.addAll(Arrays.stream(config.getTestSpecs())
          .filter(spec -> !spec.isEmpty())
          .collect(toSet()));

      // Without a configured filterFile, the file "filter" in the output directory is checked.
      File filter = config.getFilterFile() == null
          ? new File(config.getOutDir(), "filter")
          : config.getFilterFile();
      Map<String, Set<String>> selection;
      if (filter.isFile()) {
        selection = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(filter))) {
          String line;
          while ((line = reader.readLine()) != null) {
            // Each line is split at its last comma into a name and a member, and a line without a
            // comma selects "*". For example "a.B,m" adds m under a.B, and "x,y,z" adds z under
            // "x,y". A missing file leaves selection null, while an existing empty file gives an
            // empty map.
            int index = line.lastIndexOf(',');
            if (index == -1) {
              selection.computeIfAbsent(line, l -> new HashSet<>()).add("*");
            } else {
              selection.computeIfAbsent(line.substring(0, index), l -> new HashSet<>())
                  .add(line.substring(index + 1));
            }
          }
        }
      } else {
        selection = null;
      }

      // The chain from inner to outer is RecordingDispatcher, then an optional
      // StackTracingDispatcher, then FilteringDispatcher, then SuppressingDispatcher. The filter
      // counts only Boolean.TRUE in the thread-local as filtered, so an unset (null) value is not
      // filtered.
      TraceDispatcher dispatcher = new RecordingDispatcher(instrumentation, recorder);
      if (config.isTraceConsole()) {
        dispatcher = new StackTracingDispatcher(dispatcher);
      }
      ThreadLocal<Boolean> filtered = new ThreadLocal<>();
      // INSTANCE is assigned before instrumentation is installed, so instrumented code finds a
      // dispatcher already in place.
      TraceDispatcher.INSTANCE = new SuppressingDispatcher(
          new FilteringDispatcher(dispatcher, () -> Boolean.TRUE.equals(filtered.get())),
          logger,
          config.isTraceConsole());

      // The same filtered thread-local read by FilteringDispatcher is handed to the
      // instrumentation.
      new ByteBuddyInstrumentation(
          includes,
          testAnnotations,
          testAllAnnotations,
          ignoreAnnotations,
          testSpecs,
          config.getSdkHierarchy(),
          config.getSdkAlwaysRun(),
          config.isAlwaysRunDetection(),
          config.isPackageInference(),
          selection).instrument(filtered, logger, instrumentation);
    } catch (Throwable t) {
      // On failure, each log target is closed and any close error is attached to the original as
      // suppressed; the original is then rethrown to premain.
      logTargets.forEach(target -> {
        try {
          target.close();
        } catch (Throwable suppressed) {
          t.addSuppressed(suppressed);
        }
      });
      throw t;
    }
  }
}
