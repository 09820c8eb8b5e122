// Stand-in for the outside HTTP library: finds the implementation of a service.
package org.braledex.http.spi;

import org.braledex.util.Options;

/** Finds the implementation of a service, such as the HTTP client provider. */
public interface Loader {

    /**
     * Loads the implementation of a service.
     *
     * @param service the service type
     * @param options the options of the caller
     * @param <S> the service type
     * @return the implementation, or null if there is none
     */
    <S> S load(Class<S> service, Options options);
}
