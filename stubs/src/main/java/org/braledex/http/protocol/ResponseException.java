// Stand-in for the outside HTTP library: a failure that carries the response to send.
package org.braledex.http.protocol;

/** A failure that carries the response to send for it (by default, a 500 with the failure as cause). */
public class ResponseException extends Exception {

    private static final long serialVersionUID = 1L;

    private final transient Response response;

    /**
     * Creates the exception with a 500 response.
     *
     * @param message the message
     */
    public ResponseException(final String message) {
        this(message, null);
    }

    /**
     * Creates the exception with a 500 response.
     *
     * @param message the message
     * @param cause the cause
     */
    public ResponseException(final String message, final Throwable cause) {
        super(message, cause);
        this.response = new Response(Status.INTERNAL_SERVER_ERROR).setCause(this);
    }

    /**
     * Creates the exception with the given response.
     *
     * @param response the response to send
     */
    public ResponseException(final Response response) {
        super(String.valueOf(response.getStatus()), response.getCause());
        this.response = response;
    }

    /**
     * Returns the response to send for this failure.
     *
     * @return the response
     */
    public Response getResponse() {
        return response;
    }
}
