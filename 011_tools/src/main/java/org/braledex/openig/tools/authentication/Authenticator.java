package org.braledex.openig.tools.authentication;

import java.net.URI;

import org.braledex.json.JsonValue;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;

/**
AuthenticationService can be configured to work with various authentication tools. Authenticator manages the related
tool specific interaction.
 */
interface Authenticator {

    /**
     * Provides the template of callbacks required by AM to proceed the authentication, with only
     * the metadata related to each callback (type and name).
     * @param context Context of this request
     * @return Callbacks to be populated.
     */
    Promise<JsonValue, AuthenticationException> callbacks(final Context context);

    /**
     * Returns the callbacks template with the values populated with the given username and password.
     * @param callbacks Callbacks template received by {@link #callbacks(Context)}
     * @param username Username to use for populating the callbacks: should not be stored for security reasons.
     * @param password Password to use for populating the callbacks: should not be stored for security reasons.
     * @return Callbacks with values to be used to initiate the authentication.
     */
    JsonValue populateCallbacks(Context context, String username, char[] password, final JsonValue callbacks);

    /**
     * Returns the URI to use to initiate the authentication.
     * @return Full URI of the authentication service
     */
    URI authenticateUri();

}
