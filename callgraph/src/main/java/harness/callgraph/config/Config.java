/*
 * Holds the agent's settings with their defaults and fills them from "key: value" lines. The lines
 * come either from a UTF-8 file named by the argument or from an inline string that starts with
 * "@@" and uses "@@" as the line separator. A read writes only the keys it names into the given
 * Config, so reads can be layered on one instance. Integer values are checked against inclusive
 * ranges and booleans must be literally true or false. A line without ':', an unknown key or a bad
 * value throws IllegalArgumentException.
 */
package harness.callgraph.config;

import harness.callgraph.writer.Target;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class Config {

  /**
   * Applies the argument on top of a fresh set of defaults.
   */
  public static Config read(String argument) throws IOException {
    return read(argument, new Config());
  }

  /**
   * Mutates and returns the passed config; a null or empty argument returns it untouched.
   */
  public static Config read(String argument, Config config) throws IOException {
    if (argument == null || argument.isEmpty()) {
      return config;
    }
    // Inline example: "@@logLevel:3@@logConsole:true" drops its leading "@@" and the remaining
    // "@@" becomes a newline, giving two lines. Any other argument is opened as a file path.
    try (BufferedReader reader = new BufferedReader(argument.startsWith("@@")
        ? new StringReader(argument.substring(2).replace("@@", "\n"))
        : new InputStreamReader(new FileInputStream(argument), StandardCharsets.UTF_8))
    ) {
      String line;
      while ((line = reader.readLine()) != null) {
        line = line.trim();
        // A line is skipped only if it starts with '#' after trimming, so a '#' later in a line
        // stays part of its value.
        if (line.startsWith("#") || line.isEmpty()) {
          continue;
        }
        // The split is at the first colon, so values may contain colons: "outDir: C:\tmp" gives
        // key outDir and value "C:\tmp".
        int separator = line.indexOf(':');
        if (separator == -1) {
          throw new IllegalArgumentException("Config file " + argument + " contains line without ':' - " + line);
        }
        String key = line.substring(0, separator).trim();
        String value = line.substring(separator + 1).trim();
        switch (key) {
          case "outDir":
            config.outDir = new File(value);
            break;
          case "filterFile":
            config.filterFile = new File(value);
            break;
          case "logLevel":
            // Accepts 0 to 6 inclusive; Tracer treats 0 as no logging and 5 or more as verbose.
            config.logLevel = toInteger(value, "logLevel", 0, 6);
            break;
          case "logConsole":
            config.logConsole = toBoolean(value, "logConsole");
            break;
          case "traceConsole":
            config.traceConsole = toBoolean(value, "traceConsole");
            break;
          case "preBufferSize":
            config.preBufferSize = toInteger(value, "preBufferSize", 0, Integer.MAX_VALUE);
            break;
          case "bufferSize":
            // Unlike the pre and post buffers, the main buffer must be at least 1.
            config.bufferSize = toInteger(value, "bufferSize", 1, Integer.MAX_VALUE);
            break;
          case "postBufferSize":
            config.postBufferSize = toInteger(value, "postBufferSize", 0, Integer.MAX_VALUE);
            break;
          case "writeConcurrency":
            config.writeConcurrency = toInteger(value, "writeConcurrency", 0, 1000);
            break;
          case "relationsPerTest":
            config.relationsPerTest = toInteger(value, "relationsPerTest", 0, Integer.MAX_VALUE);
            break;
          case "queueTimeout":
            config.queueTimeout = toInteger(value, "queueTimeout", 0, Integer.MAX_VALUE);
            break;
          case "cumulativeTimeout":
            config.cumulativeTimeout = toBoolean(value, "cumulativeTimeout");
            break;
          case "writeTo":
            try {
              // Target.valueOf matches the enum constant name exactly, including case, and any
              // failure becomes an IllegalArgumentException.
              config.writeTo = Target.valueOf(value);
            } catch (Exception e) {
              throw new IllegalArgumentException("Failed to parse" + value + " as Target for writeTo");
            }
            break;
          case "instrPackages":
            // The split does not trim entries, so "a, b" yields "a" and " b", and an empty value
            // yields a single "".
            config.instrPackages = value.split(",");
            break;
          case "testAnnotations":
            config.testAnnotations = value.split(",");
            break;
          case "testAllAnnotations":
            config.testAllAnnotations = value.split(",");
            break;
          case "ignoreAnnotations":
            config.ignoreAnnotations = value.split(",");
            break;
          case "testSpecs":
            config.testSpecs = value.split(",");
            break;
          case "explain":
            config.explain = value.split(",");
            break;
          case "sdkHierarchy":
            config.sdkHierarchy = value;
            break;
          case "sdkAlwaysRun":
            config.sdkAlwaysRun = value;
            break;
          case "alwaysRunDetection":
            config.alwaysRunDetection = toBoolean(value, "alwaysRunDetection");
            break;
          case "packageInference":
            config.packageInference = toBoolean(value, "packageInference");
            break;
          default:
            // Unknown keys throw rather than being ignored, so a misspelt key stops the read.
            throw new IllegalArgumentException("Config file " + argument + " specifies unknown key " + key);
        }
      }
    } catch (FileNotFoundException ignored) {
      // Reached only in file mode, because the inline form never opens a file.
      throw new IllegalArgumentException("Could not locate configuration file: " + argument);
    }
    return config;
  }

  /**
   * Bounds are inclusive; for example logLevel "7" parses but fails the range check, and "abc"
   * fails parsing.
   */
  private static int toInteger(String value, String property, int minimum, int maximum) {
    int parsed;
    try {
      parsed = Integer.parseInt(value);
    } catch (NumberFormatException ignored) {
      throw new IllegalArgumentException("Failed to parse" + value + " as integer for " + property);
    }
    if (parsed < minimum || parsed > maximum) {
      throw new IllegalArgumentException(
          "Property for " + parsed + " is supposed to be between " + minimum + " and " + maximum);
    }
    return parsed;
  }

  private static boolean toBoolean(String value, String property) {
    // Anything other than true or false in any letter case, such as "yes", is rejected instead of
    // silently becoming false.
    if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) {
      throw new IllegalArgumentException("Failed to parse" + value + " as boolean for " + property);
    }
    return Boolean.parseBoolean(value);
  }

  private File outDir = new File("/tmp/callgraph/portal");

  /**
   * Left null unless configured, in which case Tracer falls back to the "filter" file in outDir.
   */
  private File filterFile;

  private int logLevel = 0;

  private boolean logConsole = false;

  private boolean traceConsole = false;

  private int writeConcurrency = 1;

  private int preBufferSize = 0;

  private int bufferSize = 100000;

  private int postBufferSize = 50000;

  private int relationsPerTest = 0;

  private int queueTimeout = 5000;

  private boolean cumulativeTimeout = false;

  private Target writeTo = Target.JSON;

  private String[] instrPackages = new String[0];

  private String[] testAnnotations = new String[0];

  private String[] testAllAnnotations = new String[0];

  private String[] ignoreAnnotations = new String[0];

  private String[] testSpecs = new String[0];

  private String[] explain = new String[0];

  private String sdkHierarchy = "io.harness.agent.sdk.HarnessHierarchy";

  private String sdkAlwaysRun = "io.harness.agent.sdk.HarnessAlwaysRun";

  private boolean alwaysRunDetection = false;

  private boolean packageInference = false;

  public File getOutDir() {
    return outDir;
  }

  public File getFilterFile() {
    return filterFile;
  }

  public int getLogLevel() {
    return logLevel;
  }

  public boolean isLogConsole() {
    return logConsole;
  }

  public boolean isTraceConsole() {
    return traceConsole;
  }

  public int getWriteConcurrency() {
    return writeConcurrency;
  }

  public int getPreBufferSize() {
    return preBufferSize;
  }

  public int getBufferSize() {
    return bufferSize;
  }

  public int getPostBufferSize() {
    return postBufferSize;
  }

  public int getRelationsPerTest() {
    return relationsPerTest;
  }

  public int getQueueTimeout() {
    return queueTimeout;
  }

  public boolean isCumulativeTimeout() {
    return cumulativeTimeout;
  }

  public Target getWriteTo() {
    return writeTo;
  }

  public String[] getInstrPackages() {
    return instrPackages;
  }

  public String[] getTestAnnotations() {
    return testAnnotations;
  }

  public String[] getTestAllAnnotations() {
    return testAllAnnotations;
  }

  public String[] getIgnoreAnnotations() {
    return ignoreAnnotations;
  }

  public String[] getTestSpecs() {
    return testSpecs;
  }

  public String[] getExplain() {
    return explain;
  }

  public String getSdkHierarchy() {
    return sdkHierarchy;
  }

  public String getSdkAlwaysRun() {
    return sdkAlwaysRun;
  }

  public boolean isAlwaysRunDetection() {
    return alwaysRunDetection;
  }

  public boolean isPackageInference() {
    return packageInference;
  }

  /**
   * Each setting starts on its own line with a leading newline, so the block begins on a fresh
   * line after the log message that includes it.
   */
  public String toConfigString() {
    return "\noutDir=" + outDir +
        "\nfilterFile=" + filterFile +
        "\nlogLevel=" + logLevel +
        "\nlogConsole=" + logConsole +
        "\ntraceConsole=" + traceConsole +
        "\nwriteConcurrency=" + writeConcurrency +
        "\npreBufferSize=" + preBufferSize +
        "\nbufferSize=" + bufferSize +
        "\npostBufferSize=" + postBufferSize +
        "\nrelationsPerTest=" + relationsPerTest +
        "\nwriteTo=" + writeTo +
        "\ninstrPackages=" + Arrays.toString(instrPackages) +
        "\ntestAnnotations=" + Arrays.toString(testAnnotations) +
        "\ntestAllAnnotations=" + Arrays.toString(testAllAnnotations) +
        "\nignoreAnnotations=" + Arrays.toString(ignoreAnnotations) +
        "\ntestSpecs=" + Arrays.toString(testSpecs) +
        "\nexplain=" + Arrays.toString(explain) +
        "\nsdkHierarchy=" + sdkHierarchy +
        "\nsdkAlwaysRun=" + sdkAlwaysRun +
        "\nalwaysRunDetection=" + alwaysRunDetection +
        "\npackageInference=" + packageInference;
  }
}
