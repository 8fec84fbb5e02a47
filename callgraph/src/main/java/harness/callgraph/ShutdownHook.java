package harness.callgraph;

import harness.callgraph.graph.CallRecorder;
import harness.callgraph.logger.LogTarget;
import harness.callgraph.logger.Logger;
import harness.callgraph.writer.Target;

import java.io.IOException;
import java.util.List;

/**
 * Each JVM process holds one instance of this class which is registered as a shutdown hook to the JVM runtime. This
 * shutdown hook will sync all data to disk at the end of a test execution. The call graph recorder is responsible
 * for flushing its data before all data is written to the disk.
 */
public class ShutdownHook extends Thread {

  /**
   * A logger to keep track of exceptions and system events.
   */
  private final Logger logger;

  /**
   * The call graph recorder of this shutdown hook that needs to be shut down.
   */
  private final CallRecorder recorder;

  /**
   * The target for writing all data once this Java process exits.
   */
  private final Target.Resolved writeTarget;

  /**
   * The target for any closing resources on the log.
   */
  private final List<LogTarget> logTargets;

  /**
   * Creates a new shutdown hook.
   *
   * @param logger       A logger for keeping track of exceptions and system events.
   * @param recorder     The call graph recorder of this shutdown hook that needs to be shut down.
   * @param logTargets   The target for any closing resources on the log.
   * @param writeTarget  The target for writing all data once this Java process exits.
   */
  public ShutdownHook(Logger logger, CallRecorder recorder, List<LogTarget> logTargets, Target.Resolved writeTarget) {
    this.logger = logger;
    this.recorder = recorder;
    this.writeTarget = writeTarget;
    this.logTargets = logTargets;
  }

  @Override
  public void run() {
    logger.info("Handling JVM shutdown");
    try {
      // Runs first so the recorder can flush its pending data into the write target before that
      // target is closed below.
      recorder.shutdown();
    } catch (NoClassDefFoundError | ExceptionInInitializerError ignored) {
      // recorder classes could not be loaded during shutdown
    }
    try {
      // Closed before the log targets so that anything logged while flushing still reaches the
      // log; failures go to stderr since the log may already be unusable.
      writeTarget.close();
    } catch (Exception e) {
      System.err.println("Error flushing write targets before shutdown: " + e.getMessage());
    }
    // Each target is closed on its own so one failing close does not keep the rest open.
    for (LogTarget target : logTargets) {
      try {
        target.close();
      } catch (IOException e) {
        System.err.println("Error flushing log before shutdown: " + e.getMessage());
      }
    }
  }
}
