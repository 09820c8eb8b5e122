// Stand-in for the outside JSON resource library: a failed request, with its HTTP-like code.
package org.braledex.json.resource;

import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;

/**
 * A request on a resource that failed, with the HTTP status code that tells why (400, 401, 404, 500, ...).
 */
public class ResourceException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int code;

    /**
     * Creates an exception.
     *
     * @param code the HTTP status code
     * @param message the message
     * @param cause the cause, may be {@code null}
     */
    public ResourceException(final int code, final String message, final Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    /**
     * Returns the HTTP status code of the failure.
     *
     * @return the code
     */
    public int getCode() {
        return code;
    }

    /**
     * Returns a promise failed with this exception.
     *
     * @param <V> the result type of the promise
     * @return the promise
     */
    public <V> Promise<V, ResourceException> asPromise() {
        return Promises.newExceptionPromise(this);
    }
}
