package org.braledex.openig.http.protocol;

import org.braledex.http.header.LocationHeader;
import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Status;
import org.braledex.util.Function;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;

/** Helpers to build responses. */
public final class ResponseUtils {

    private ResponseUtils() {
    }

    /**
     * A zero-length array cannot be written to, so one instance is safely shared as the entity of
     * every empty response.
     */
    private static final byte[] EMPTY_CONTENT = new byte[0];

    /**
     * Returns a {@link Promise promise} of a newly {@link Status#FOUND} (redirect) response to the
     * provided {@code locationUri} with an empty entity.
     *
     * @param locationUri
     *         the redirect target.
     * @return the newly created response promise.
     */
    public static Promise<Response, NeverThrowsException> newRedirectAsync(final String locationUri) {
        // The promise is already completed when returned; no work is deferred.
        return Promises.newResultPromise(newRedirect(locationUri));
    }

    /**
     * Returns a newly {@link Status#FOUND} (redirect) response to the provided {@code locationUri} with an empty
     * entity.
     *
     * @param locationUri
     *         the redirect target.
     * @return the newly created response.
     */
    public static Response newRedirect(final String locationUri) {
        // Status 302 with an empty entity. The Location value is used as given, without validation
        // or resolution here.
        return newEmptyResponse(Status.FOUND)
                .addHeaders(new LocationHeader(locationUri));
    }

    /**
     * Returns a promise of a newly response with empty content with the given {@code status}. If the response
     * status is either {@link Status#NO_CONTENT no-content} or not-modified (304) or any 1XX response, no entity
     * is set.
     *
     * @param status
     *         the response's status.
     * @return a promise of the newly created response.
     */
    public static Promise<Response, NeverThrowsException> newEmptyResponseAsync(final Status status) {
        return Promises.newResultPromise(newEmptyResponse(status));
    }

    /**
     * Returns a newly response with empty content with the given {@code status}. If the response status is
     * either {@link Status#NO_CONTENT no-content} or not-modified (304) or any 1XX response, no entity is set.
     *
     * @param status
     *         the response's status.
     * @return the newly created response.
     */
    public static Response newEmptyResponse(final Status status) {
        // 1xx, 204 and 304 responses carry no body in HTTP, so no entity is set for them. Any
        // other status, for example 200, gets an explicit zero-length entity. 304 is matched by
        // its numeric code.
        if (status.isInformational()
                || status.equals(Status.NO_CONTENT)
                || status.getCode() == 304) {
            return new Response(status);
        }
        return new Response(status).setEntity(EMPTY_CONTENT);
    }

    /**
     * Returns a {@link Promise promise} of an {@link IllegalStateException} from the provided {@code throwable}.
     *
     * @param throwable
     *         the throwable that has been caught.
     * @param <T>
     *         the promise's result type.
     * @param <E>
     *         the promise's exception type.
     * @return a failure promise with {@link IllegalStateException}.
     */
    public static <T, E extends Exception> Promise<T, E> newIllegalStateExceptionPromise(final Throwable throwable) {
        // The failure is an unchecked exception, so the declared exception type E is never
        // produced. Callers expecting E see an IllegalStateException at runtime instead.
        return Promises.newRuntimeExceptionPromise(new IllegalStateException(throwable));
    }


    /**
     * Returns a {@link Promise promise} of an {@link IllegalStateException} with the provided {@code message}.
     *
     * @param message
     *         the error message.
     * @param <T>
     *         the promise's result type.
     * @param <E>
     *         the promise's exception type.
     * @return a failure promise with {@link IllegalStateException}.
     */
    public static <T, E extends Exception> Promise<T, E> newIllegalStateExceptionPromise(
            final String message) {
        // Same as the overload taking a cause, but with a message and no cause.
        return Promises.newRuntimeExceptionPromise(new IllegalStateException(message));
    }

    /**
     * Returns a {@link Promise promise} of an {@link IllegalStateException} with the provided {@code message}
     * and {@code cause}.
     *
     * @param message
     *         the error message.
     * @param cause
     *         the cause to use.
     * @param <T>
     *         the promise's result type.
     * @param <E>
     *         the promise's exception type.
     * @return a failure promise with {@link IllegalStateException}.
     */
    public static <T, E extends Exception> Promise<T, E> newIllegalStateExceptionPromise(
            final String message,
            final Throwable cause) {
        // Same as the other overloads, keeping both the message and the cause.
        return Promises.newRuntimeExceptionPromise(new IllegalStateException(message, cause));
    }

    /**
     * Converts an exception to an {@link IllegalStateException} to signal that the provided action fails with a
     * checked exception.
     *
     * @param message
     *         the created exception's message.
     * @param <E1>
     *         the exception type.
     * @param <T>
     *         the function's result type.
     * @return a function that throws an {@link IllegalStateException} wrapping the given exception.
     */
    public static <E1 extends Exception, T> Function<E1, T, NeverThrowsException> throwIllegalState(
            final String message) {
        // The returned function always throws. Its result type T is never produced and only lets
        // it fit wherever a handler of that shape is expected.
        return ex -> {
            throw new IllegalStateException(message, ex);
        };
    }
}
