// Stand-in for the outside HTTP library: an HTTP response.
package org.braledex.http.protocol;

import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;

/** An HTTP response: a status, headers, an entity, trailers, and the exception that made it, if any. */
public final class Response extends Message<Response> {

    private Status status;
    private Exception cause;
    private final Headers trailers = new Headers();
    private boolean streamingContent;

    /** Creates a response with no status yet. */
    public Response() {
    }

    /**
     * Creates a response.
     *
     * @param status the status
     */
    public Response(final Status status) {
        this.status = status;
    }

    /**
     * Returns a promise already completed with the response.
     *
     * @param response the response
     * @return the completed promise
     */
    public static Promise<Response, NeverThrowsException> newResponsePromise(final Response response) {
        return Promises.newResultPromise(response);
    }

    /**
     * Returns the status.
     *
     * @return the status
     */
    public Status getStatus() {
        return status;
    }

    /**
     * Sets the status.
     *
     * @param status the status
     * @return this response
     */
    public Response setStatus(final Status status) {
        this.status = status;
        return this;
    }

    /**
     * Returns the exception that made this (error) response.
     *
     * @return the cause, or null
     */
    public Exception getCause() {
        return cause;
    }

    /**
     * Sets the exception that made this (error) response.
     *
     * @param cause the cause
     * @return this response
     */
    public Response setCause(final Exception cause) {
        this.cause = cause;
        return this;
    }

    /**
     * Returns the trailers, the headers sent after the entity.
     *
     * @return the live trailers
     */
    public Headers getTrailers() {
        return trailers;
    }

    /**
     * Tells whether the entity is to be streamed to the client as it comes, rather than read whole first.
     *
     * @return {@code true} if it is streamed
     */
    public boolean isStreamingContent() {
        return streamingContent;
    }

    /**
     * Sets whether the entity is to be streamed to the client as it comes (server-sent events, for instance).
     *
     * @param streamingContent {@code true} to stream it
     * @return this response
     */
    public Response setStreamingContent(final boolean streamingContent) {
        this.streamingContent = streamingContent;
        return this;
    }

    @Override
    public String toString() {
        return String.valueOf(status);
    }
}
