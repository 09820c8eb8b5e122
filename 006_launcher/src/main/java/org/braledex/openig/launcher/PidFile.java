package org.braledex.openig.launcher;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Objects;

import org.braledex.openig.config.Environment;
import org.braledex.util.annotations.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps a PID number and the file in which it is recorded.
 */
final class PidFile {

    private static final Logger logger = LoggerFactory.getLogger(PidFile.class);

    /** Name of the PID file. */
    @VisibleForTesting
    static final String PID_FILENAME = "ig.pid";

    /** The process ID's value. */
    private final long pid;

    /** The PID's file. */
    private final Path path;

    /**
     * Creates a new instance with the given PID.
     *
     * @param pid The PID value.
     * @param path The PID's file.
     */
    @VisibleForTesting
    PidFile(long pid, Path path) {
        this.pid = pid;
        this.path = Objects.requireNonNull(path, "The pid's path cannot be null");
    }

    /** Deletes the pid file from the file system. */
    void delete() {
        delete(path);
    }

    /**
     * Tentatively deletes the given path/file, Print a message on error.
     *
     * @param path
     *            path to tentatively delete
     * @return
     *            true if the file was deleted, false otherwise
     */
    private static boolean delete(final Path path) {
        try {
            // A missing file returns false rather than failing, and I/O errors are only logged, so
            // delete() never throws.
            return Files.deleteIfExists(path);
        } catch (IOException e) {
            logger.error("Unable to delete Identity Gateway PID file");
            return false;
        }
    }

    /**
     * Returns the gateway pid file.
     * @return The recorded pid file.
     */
    File getFile() {
        return path.toFile();
    }

    /**
     * Returns the PID value.
     *
     * @return The PID value.
     */
    long pid() {
        return pid;
    }

    /**
     * Creates a file with the current process ID.
     * @param environment The status environment.
     * @param pidFileMode The pid file management mode.
     * @return the new pid file
     * @throws IOException If an I/O error occurs.
     */
    static PidFile newPid(Environment environment, PidFileMode pidFileMode) throws IOException {
        final long pid = ProcessHandle.current().pid();
        final File pidFile = pidFile(environment);
        // Under OVERRIDE, a file that was absent or could not be deleted makes delete return false
        // and falls through to the existence check, so an undeletable file still aborts the start;
        // under FAIL any existing file aborts.
        if (PidFileMode.OVERRIDE.equals(pidFileMode) && delete(pidFile.toPath())) {
            logger.info("Removed existing Identity Gateway PID file: {}", pidFile.getCanonicalPath());
        } else if (pidFile.exists()) {
            throw new IllegalStateException(
                    String.format("Identity Gateway PID file already exists in '%s'. Cannot start",
                            pidFile.getCanonicalPath()));
        }

        // The temp directory may not exist yet, and writeString does not create parent
        // directories.
        if (!pidFile.getParentFile().exists()) {
            Files.createDirectories(pidFile.getParentFile().toPath());
        }
        // CREATE_NEW fails if the file appeared after the check above, so two concurrent starts
        // cannot both record their PID.
        Files.writeString(pidFile.toPath(),
                          String.valueOf(pid),
                          StandardCharsets.UTF_8,
                          StandardOpenOption.CREATE_NEW);
        return new PidFile(pid, pidFile.toPath());
    }

    /**
     * Creates a data object that wraps the existing pid file found by ig.
     * @param environment The status environment.
     * @return the new pid file
     * @throws IOException If an I/O error occurs.
     */
    static PidFile fromEnvironment(Environment environment) throws IOException {
        final File pidFile = pidFile(environment);
        if (!pidFile.exists()) {
            throw new IllegalStateException(
                    String.format("Can't read PID file in '%s'", pidFile.getCanonicalPath()));
        }
        long pidFromFile = 0;

        try {
            // The whole file content must be a bare number: an empty file or a trailing newline or
            // space fails parsing and is reported as an invalid format.
            pidFromFile = Long.parseLong(Files.readString(pidFile.toPath(), StandardCharsets.UTF_8));
        } catch (final NumberFormatException nfe) {
            throw new IllegalStateException("Invalid format for PID file content", nfe);
        }

        return new PidFile(pidFromFile, pidFile.toPath());
    }

    private static File pidFile(Environment environment) {
        // Start and stop both resolve the PID file this way, so they agree on its location only if
        // they see the same temp directory.
        return new File(environment.getTempDirectory(), PID_FILENAME);
    }

}
