/*
 * Stops a Gateway instance from the process ID recorded in its PID file. It reads `admin.json`
 * from the instance's `config` directory, builds the `Environment` that locates the PID file, and
 * looks up that process. A live process is asked to terminate, polled until it exits, killed
 * forcibly if it is still alive, and its PID file is then deleted.
 */
package org.braledex.openig.launcher;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Objects;

import org.braledex.config.resolvers.SubstitutionException;
import org.braledex.json.JsonValue;
import org.braledex.openig.config.Environment;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stops a running Gateway instance.
 *
 * <p>
 * Usage: java org.braledex.openig.launcher.Stop [instance directory]
 * </p>
 *
 */
public final class Stop {
    private static final Logger logger = LoggerFactory.getLogger(Stop.class);
    /**
     * Poll interval while waiting for the process to exit; five checks of 500 ms give at most 2.5
     * s before a forced kill.
     */
    private static final Duration SLEEP_TIMEOUT = Duration.ofMillis(500);

    private final File instanceDirectory;

    /**
     * Stops the Gateway instance located in the given instance directory.
     *
     * @param args the running args
     */
    public static void main(final String[] args) {
        try {
            // A missing argument raises `ArrayIndexOutOfBoundsException`; that and every other
            // failure is only logged below, never rethrown.
            new Stop(new File(args[0])).run();
        } catch (final Throwable e) {
            logger.error("Identity Gateway shutdown failed", e);
        }
    }

    private Stop(final File instanceDirectory) {
        this.instanceDirectory = Objects.requireNonNull(instanceDirectory, "The instance directory can not be null");
    }

    private void run() throws IOException, SubstitutionException {
        final JsonValue adminConfig =
                Configuration.readJson(logger, new File(instanceDirectory, "config"), "admin.json");
        final Environment environment = Configuration.readFrom(instanceDirectory, adminConfig);
        final PidFile pid = PidFile.fromEnvironment(environment);
        final String instanceDirectoryCanonicalPath = instanceDirectory.getCanonicalPath();
        ProcessHandle.of(pid.pid())
                             .ifPresentOrElse(processHandle -> {
                                 logger.info("Stopping Identity Gateway '{}'", instanceDirectoryCanonicalPath);
                                 processHandle.destroy(); //Stop the process gracefully
                                 // The do/while sleeps first and then decrements, so at most five
                                 // sleeps run: after the fifth, `--checks` reaches 0 and the loop
                                 // ends.
                                 int checks = 5;
                                 do {
                                     try {
                                         Thread.sleep(SLEEP_TIMEOUT.toMillis());
                                     } catch (InterruptedException exception) {
                                         logger.error("An error occurred while waiting for stopping IG process",
                                                      exception);
                                         // Restoring the interrupt flag makes any later
                                         // `Thread.sleep` throw at once, so the remaining checks
                                         // run without waiting.
                                         Thread.currentThread().interrupt();
                                     }
                                 } while (processHandle.isAlive() && --checks > 0);

                                 //Force stop the process after 2.5s
                                 if (processHandle.isAlive()) {
                                     processHandle.destroyForcibly();
                                 }
                                 // Runs only when the process was found; a deletion failure is
                                 // logged by `PidFile`, not thrown.
                                 pid.delete();
                             },
                                             missingProcess(logger, pid.pid()));
    }

    /**
     * Used when `ProcessHandle.of` finds no live process. The exception passes through `run` and
     * is logged by `main`, and the PID file is left in place.
     */
    private Runnable missingProcess(Logger logger, long pid) {
        return () -> {
            logger.error("Unable to handle given PID '{}'", pid);
            throw new IllegalArgumentException(
                    "Identity Gateway process cannot be found, unable to stop");
        };
    }
}
