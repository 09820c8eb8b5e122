package org.braledex.openig.http;

import org.braledex.http.HttpApplication;
import org.braledex.openig.heap.Heap;

/**
 * The application served under the admin prefix: it holds the admin heap and the endpoints that the product and
 * the gateway components register.
 */
public interface AdminHttpApplication extends HttpApplication {

    /**
     * Returns the admin heap (the objects {@code admin.json} declares, such as the TLS options of the connectors).
     *
     * @return the admin heap
     */
    Heap getHeap();

    /**
     * Returns the registry of the endpoints served under the admin prefix.
     *
     * @return the endpoint registry
     */
    EndpointRegistry getEndpointRegistry();
}
