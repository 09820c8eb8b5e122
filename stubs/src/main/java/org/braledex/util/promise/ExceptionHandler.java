// Stand-in for the outside promise library: receives the checked exception of a promise.
package org.braledex.util.promise;

/**
 * Receives the checked exception of a promise.
 *
 * @param <E> the type of the exception
 */
@FunctionalInterface
public interface ExceptionHandler<E> {

    /**
     * Called with the exception.
     *
     * @param exception the exception
     */
    void handleException(E exception);
}
