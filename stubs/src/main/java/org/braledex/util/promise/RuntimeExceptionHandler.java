// Stand-in for the outside promise library: receives the runtime exception of a promise.
package org.braledex.util.promise;

/** Receives the runtime exception of a promise. */
@FunctionalInterface
public interface RuntimeExceptionHandler {

    /**
     * Called with the runtime exception.
     *
     * @param exception the runtime exception
     */
    void handleRuntimeException(RuntimeException exception);
}
