package org.braledex.openig.config;

import java.io.File;

/**
 * The directories of a running instance: where its configuration is read and where it keeps its files.
 */
public interface Environment {

    /**
     * Returns the instance directory, which holds the {@code config} directory.
     *
     * @return the instance directory
     */
    File getInstanceDirectory();

    /**
     * Returns the directory of temporary files (the PID file, buffered entities...).
     *
     * @return the temporary directory
     */
    File getTempDirectory();

    /**
     * Returns the configuration directory, {@code <instance>/config}.
     *
     * @return the configuration directory
     */
    default File getConfigDirectory() {
        return new File(getInstanceDirectory(), "config");
    }

    /**
     * Returns the directory of the scripts of a language, {@code <instance>/scripts/<language>}.
     *
     * @param language the script language, such as {@code groovy}
     * @return the directory of the scripts of that language
     */
    default File getScriptDirectory(final String language) {
        return new File(new File(getInstanceDirectory(), "scripts"), language);
    }
}
