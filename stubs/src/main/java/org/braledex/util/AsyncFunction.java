// Stand-in for the outside utility library: a function that answers with a promise.
package org.braledex.util;

import org.braledex.util.promise.Promise;

/**
 * A function whose result comes through a promise.
 *
 * @param <VIN> the type of the argument
 * @param <VOUT> the type of the promised result
 * @param <E> the type of the exception
 */
@FunctionalInterface
public interface AsyncFunction<VIN, VOUT, E extends Exception>
        extends Function<VIN, Promise<VOUT, E>, E> {
}
