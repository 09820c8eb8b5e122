// Stand-in for the outside JSON resource library: an operation the resource does not support (501).
package org.braledex.json.resource;

/**
 * An operation the resource does not support: code 501.
 */
public class NotSupportedException extends ResourceException {

    private static final long serialVersionUID = 1L;

    /**
     * Creates an exception.
     *
     * @param message the message
     */
    public NotSupportedException(final String message) {
        super(501, message, null);
    }
}
