package org.braledex.openig.tools;

/**
 * A generic lifecycle interface. The {@link #start} method will be triggered by the object which manages this service.
 *
 */
public interface LifeCycle {

    /**
     * Starts the service.
     *
     * @throws Exception if the start method fails.
     */
    void start() throws Exception;

    /** Stops the service. */
    void stop();
}
