// Stand-in for the outside HTTP library: an application served by an HTTP server.
package org.braledex.http;

/** An application served by an HTTP server: it gives the root handler and releases its resources. */
public interface HttpApplication {

    /**
     * Starts the application.
     *
     * @return the handler of every request the server receives
     * @throws HttpApplicationException if the application cannot start
     */
    Handler start() throws HttpApplicationException;

    /** Stops the application and releases its resources. */
    void stop();
}
