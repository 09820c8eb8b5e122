// Stand-in for the outside JSON resource library: a request that is not well formed (400).
package org.braledex.json.resource;

/**
 * A request that is not well formed: code 400.
 */
public class BadRequestException extends ResourceException {

    private static final long serialVersionUID = 1L;

    /**
     * Creates an exception with the default message.
     */
    public BadRequestException() {
        super(400, "Bad Request", null);
    }
}
