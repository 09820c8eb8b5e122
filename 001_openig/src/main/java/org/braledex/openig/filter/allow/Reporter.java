package org.braledex.openig.filter.allow;

/**
 * A reporter record event occurring during execution and broadcast them to some output, whatever it is.
 *
 */
interface Reporter {

    /**
     * Adds a log line and broadcast it to the configured output.
     *
     * @param pattern slf4j alike message pattern.
     * @param args    attachments
     */
    void report(String pattern, Object... args);

    /**
     * Create a sub {@link Reporter} that would: <ul> <li>indent broadcasted events)</li> <li>eventually target a
     * sub output (not mandatory)</li> </ul>
     *
     * @return a sub {@link Reporter} that is the responsibility of the calling object to handle.
     */
    Reporter createSubReport();
}
