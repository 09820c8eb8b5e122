// Stand-in for the outside HTTP library: makes the HTTP clients of client handlers.
package org.braledex.http.spi;

import org.braledex.http.HttpApplicationException;
import org.braledex.util.Options;

/** Makes the HTTP clients that client handlers send their requests through. */
public interface HttpClientProvider {

    /**
     * Makes a new HTTP client.
     *
     * @param options the options of the client (timeouts, TLS, proxy...)
     * @return the client
     * @throws HttpApplicationException if the client cannot be made
     */
    HttpClient newHttpClient(Options options) throws HttpApplicationException;
}
