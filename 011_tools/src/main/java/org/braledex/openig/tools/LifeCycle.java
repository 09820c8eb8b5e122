package org.braledex.openig.tools;

import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/**
 * Indicates that the component implementing this interface has start and stop methods.
 */
public interface LifeCycle {

    /**
     * Invoked when the container is initialising.
     *
     * @return a {@link Promise} that is fulfilled when this component has initialised.
     */
    Promise<Void, Exception> start();

    /**
     * Invoked when the container is being destroyed.
     *
     * @return a {@link Promise} that is fulfilled when this component is ready to be garbage collected.
     */
    Promise<Void, NeverThrowsException> stop();
}
