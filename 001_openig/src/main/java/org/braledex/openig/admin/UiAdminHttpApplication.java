package org.braledex.openig.admin;

import static java.util.Objects.requireNonNull;

import org.braledex.http.Handler;
import org.braledex.http.HttpApplicationException;
import org.braledex.openig.heap.Heap;
import org.braledex.openig.http.AdminHttpApplication;
import org.braledex.openig.http.EndpointRegistry;

/**
 * The admin application served in {@code DEVELOPMENT} mode: it wraps the admin application, whose heap, endpoints
 * and handler it serves (no UI assets are shipped).
 */
public class UiAdminHttpApplication implements AdminHttpApplication {

    private final AdminHttpApplication delegate;

    /**
     * Wraps an admin application.
     *
     * @param delegate the admin application
     */
    public UiAdminHttpApplication(final AdminHttpApplication delegate) {
        this.delegate = requireNonNull(delegate);
    }

    @Override
    public Handler start() throws HttpApplicationException {
        return delegate.start();
    }

    @Override
    public void stop() {
        delegate.stop();
    }

    @Override
    public Heap getHeap() {
        return delegate.getHeap();
    }

    @Override
    public EndpointRegistry getEndpointRegistry() {
        return delegate.getEndpointRegistry();
    }
}
