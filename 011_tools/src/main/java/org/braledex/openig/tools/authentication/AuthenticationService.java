package org.braledex.openig.tools.authentication;

import org.braledex.secrets.GenericSecret;
import org.braledex.secrets.SecretReference;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;

/**
 * Provides the configuration for initiating the AM authentication. The password reference is retrieved only when
 * needed and should not be stored, for the sake of security.
 */
public interface AuthenticationService {

    /**
     * Authenticates the specified user.
     * @param context Context responsible for the request for authentication, used for possible secret access control
     * @param username Username of user to authenticate
     * @param passwordRef Reference to his password
     * @return SSO Token of the newly created session.
     */
    Promise<SsoToken, AuthenticationException> authenticate(Context context, String username, SecretReference<GenericSecret> passwordRef);

}
