package org.braledex.openig.launcher;

/**
 * Defines the available PID file management modes.
 */
enum PidFileMode {
    /** override or create an existing pid file. */
    OVERRIDE,
    /** fail when a pid file exists. */
    FAIL
}
