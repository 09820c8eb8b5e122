// Stand-in for the outside HTTP library: the failure to parse a header.
package org.braledex.http.header;

/** Thrown when the value of a header cannot be parsed into its typed form. */
public class MalformedHeaderException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception.
     *
     * @param message the message
     */
    public MalformedHeaderException(final String message) {
        super(message);
    }

    /**
     * Creates the exception.
     *
     * @param message the message
     * @param cause the cause
     */
    public MalformedHeaderException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
