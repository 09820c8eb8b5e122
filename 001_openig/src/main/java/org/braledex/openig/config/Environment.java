package org.braledex.openig.config;

import java.io.File;

/**
 * The directories of a running instance, available in the heap as {@code Environment}.
 */
public interface Environment {

    /**
     * Returns the instance directory, which holds the {@code config} and {@code scripts} directories.
     *
     * @return the instance directory
     */
    File getInstanceDirectory();

    /**
     * Returns the directory of the temporary files.
     *
     * @return the directory of the temporary files
     */
    File getTempDirectory();
}
