package org.braledex.openig.filter.allow;

import java.util.Objects;

import org.braledex.services.context.Context;
import org.braledex.util.annotations.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link Reporter} factory class which returns a {@link ShiftedLoggerReporter} if logging is enabled at
 * {@link Logger#isInfoEnabled()} level; otherwise returns {@link Reporter} singleton with methods free of charge.
 *
 */
class ReporterFactory {

    /**
     * Stateless and shared by every request, so disabled tracing allocates nothing per request.
     */
    private static final Reporter NOOP_REPORTER = new NoOpReporter();

    private static final Logger logger = LoggerFactory.getLogger(ReporterFactory.class);

    private final Logger reporterLogger;

    /**
     * Builds a new {@link ReporterFactory} instance using the given {@link Logger} for traces recording.
     *
     * @param loggerReporter {@link Logger} to use for traces recording.
     */
    ReporterFactory(Logger loggerReporter) {
        this.reporterLogger = Objects.requireNonNull(loggerReporter);
        // Logged once per factory instance, at construction.
        logger.info("You can enable rules matching traces by enabling the logger named {} to TRACE level.",
                reporterLogger.getName());
    }

    /**
     * Return a {@link Reporter} depending on logging {@link Logger#isInfoEnabled()} function.
     * {@link Reporter} instance may be a new one built specifically for the running context.
     *
     * @param context {@link Context} instance, whose root id prefixes the recorded traces.
     * @return {@link Reporter} instance to be used for recording traces.
     */
    public Reporter newReporter(Context context) {
        // This checks info level, but ShiftedLoggerReporter writes only at trace. With info on and
        // trace off, a reporter is still built per request and reports nothing. The root id prefix
        // ties every line of one request's evaluation together, nested sub-reports included.
        return reporterLogger.isInfoEnabled()
                ? new ShiftedLoggerReporter(reporterLogger, "[" + context.getRootId() + "] ")
                : NOOP_REPORTER;
    }

    @VisibleForTesting
    static class NoOpReporter implements Reporter {
        @Override
        public void report(String pattern, Object... args) {
            // noop reporter ignores all inputs
        }

        /**
         * Returning this keeps nested evaluation free of allocations while tracing is off.
         */
        @Override
        public Reporter createSubReport() {
            // noop reporter is it's own sub reporter since it doesn't broadcast anything
            return this;
        }
    }
}
