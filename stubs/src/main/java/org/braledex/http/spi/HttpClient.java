// Stand-in for the outside HTTP library: sends requests over the network.
package org.braledex.http.spi;

import java.io.Closeable;

import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/** Sends requests over the network; closing it releases its connections. */
public interface HttpClient extends Closeable {

    /**
     * Sends the request.
     *
     * @param request the request
     * @return the promise of the response; a transport failure completes it with a runtime exception
     */
    Promise<Response, NeverThrowsException> sendAsync(Request request);
}
