package org.braledex.openig.launcher;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Starts the gateway from {@link Main} in a JVM of its own, as a user does, and waits until it answers.
 */
public final class GatewayProcess {

    /** Tells whether the gateway answers: it throws an IOException, or returns false, until it does. */
    @FunctionalInterface
    public interface Probe {
        /**
         * Asks the gateway.
         *
         * @return whether it answered as expected
         * @throws Exception if it could not be asked
         */
        boolean answers() throws Exception;
    }

    private GatewayProcess() {
    }

    /**
     * Starts the gateway on an instance directory, its output in {@code <instance>/gateway.log}.
     *
     * @param instance the instance directory
     * @param jvmOptions the options given to the JVM before the class path (system properties)
     * @param environment the environment variables added
     * @param attempts how many times the probe is tried, 250 ms apart
     * @param probe the check that the gateway answers
     * @return the gateway's process
     * @throws Exception if it cannot be started
     */
    public static Process start(final Path instance, final List<String> jvmOptions,
                                final Map<String, String> environment, final int attempts, final Probe probe)
            throws Exception {
        final List<String> command = new ArrayList<>();
        command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
        command.addAll(jvmOptions);
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), Main.class.getName(),
                               instance.toString()));
        final ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true)
                                                                  .redirectOutput(instance.resolve("gateway.log")
                                                                                          .toFile());
        builder.environment().putAll(environment);
        final Process gateway = builder.start();
        for (int i = 0; i < attempts; i++) {
            try {
                if (probe.answers()) {
                    return gateway;
                }
            } catch (IOException e) {
                // not listening yet
            }
            Thread.sleep(250);
        }
        gateway.destroyForcibly();
        throw new AssertionError("The gateway did not start: " + Files.readString(instance.resolve("gateway.log")));
    }
}
