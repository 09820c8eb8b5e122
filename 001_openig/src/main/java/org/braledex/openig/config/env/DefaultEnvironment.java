package org.braledex.openig.config.env;

import static java.util.Objects.requireNonNull;

import java.io.File;

import org.braledex.openig.config.Environment;

/**
 * An {@link Environment} of given directories.
 */
public class DefaultEnvironment implements Environment {

    private final File instanceDirectory;
    private final File tempDirectory;

    /**
     * Creates an environment.
     *
     * @param instanceDirectory the instance directory
     * @param tempDirectory the temporary directory, {@code <instance>/tmp} when {@code null}
     */
    public DefaultEnvironment(final File instanceDirectory, final File tempDirectory) {
        this.instanceDirectory = requireNonNull(instanceDirectory);
        this.tempDirectory = tempDirectory != null ? tempDirectory : new File(instanceDirectory, "tmp");
    }

    @Override
    public File getInstanceDirectory() {
        return instanceDirectory;
    }

    @Override
    public File getTempDirectory() {
        return tempDirectory;
    }
}
