package org.braledex.openig.filter.allow;

import java.util.Objects;

import org.braledex.util.annotations.VisibleForTesting;
import org.slf4j.Logger;

/**
 * A {@link Reporter} that broadcasts recorded events to a {@link Logger} instance. If the reporter creates a
 * sub-reporter, each log line its <b>prefix</b>. This mechanism brings indentation to an audit trace.
 * <p>
 * If logging to configured {@link Logger} is disabled, calling {@link #report(String, Object...)} does
 * nothing.
 *
 */
class ShiftedLoggerReporter implements Reporter {

    /**
     * One level of indentation. Root prefix "[id] " gains four spaces with each createSubReport
     * call, so two levels deep it is "[id] " followed by eight spaces.
     */
    private static final String SHIFT = "    ";

    private final String prefix;
    private final Logger logger;

    /**
     * Builds a new {@link ShiftedLoggerReporter} with the given {@link Logger} instance as backend.
     *
     * @param logger Non-null logger to send event metadata to.
     * @param prefix Non-null root prefix of each log messages.
     */
    ShiftedLoggerReporter(final Logger logger, final String prefix) {
        // Both are required, since every report concatenates the prefix.
        this.logger = Objects.requireNonNull(logger);
        this.prefix = Objects.requireNonNull(prefix);
    }

    /**
     * Adds a log line to the configured {@link Logger}, prefixed by prefix.
     *
     * @param pattern slf4j alike message pattern.
     * @param args    attachments
     */
    @Override
    public void report(final String pattern, final Object... args) {
        // The guard skips concatenating prefix and pattern while trace is off. Because the prefix
        // becomes part of the slf4j pattern, any "{}" inside it would consume an argument as a
        // placeholder.
        if (logger.isTraceEnabled()) {
            logger.trace(prefix + pattern, args);
        }
    }

    /**
     * Create a sub {@link Reporter} that would copy the parent {@link Logger} instance, while indenting next logged
     * events. Current prefix is indented by 4 more space characters.
     *
     * @return a new {@link ShiftedLoggerReporter} with indented prefix.
     */
    @Override
    public Reporter createSubReport() {
        // indents out put by 4 additional space
        return new ShiftedLoggerReporter(logger, prefix + SHIFT);
    }

    /**
     * Get this instance prefix.
     *
     * @return this instance prefix.
     */
    @VisibleForTesting
    String getPrefix() {
        return prefix;
    }
}
