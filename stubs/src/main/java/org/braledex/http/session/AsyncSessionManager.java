// Stand-in for the outside HTTP library: loads the session of a request and saves it into the response.
package org.braledex.http.session;

import java.io.IOException;

import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/** Loads the session a request carries, and saves it into the response. */
public interface AsyncSessionManager {

    /**
     * Loads the session of the request; a request without one gets a new session.
     *
     * @param request the request
     * @return the promise of the session
     */
    Promise<Session, NeverThrowsException> loadAsync(Request request);

    /**
     * Saves the session into the response (a cookie, for instance).
     *
     * @param session the session
     * @param response the response
     * @return the promise completed once saved
     */
    Promise<Void, IOException> saveAsync(Session session, Response response);
}
