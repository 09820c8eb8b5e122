package org.braledex.openig.tools.authentication;

import java.net.URI;
import java.util.Objects;

import org.braledex.http.Handler;
import org.braledex.http.header.AcceptApiVersionHeader;
import org.braledex.http.protocol.Entity;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Status;
import org.braledex.http.routing.Version;
import org.braledex.json.JsonValue;
import org.braledex.openig.tools.am.AmVersion;
import org.braledex.secrets.GenericSecret;
import org.braledex.secrets.SecretReference;
import org.braledex.services.context.Context;
import org.braledex.util.CloseSilentlyAsyncFunction;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AuthenticationService providing the ability to initiate the authentication for AM on-going session management.
 *
 * <p/>AuthenticationService behaviour is tool specific: 'Application' module vs 'Agent' tree.
 * {@link ApplicationModuleAuthenticator} and {@link AgentTreeAuthenticator} are handling this point.
 */
public class AuthenticatorAuthenticationService implements AuthenticationService {

    private static final Logger logger = LoggerFactory.getLogger(AuthenticatorAuthenticationService.class);

    /**
     * Only the resource version (2) is sent. This header is also used by AgentTreeAuthenticator
     * for its template request.
     */
    static final AcceptApiVersionHeader ACCEPT_VERSION_2_0 = new AcceptApiVersionHeader(null, Version.version(2));

    private final Handler handler;
    private final Authenticator authenticator;

    /**
     * Package private constructor.
     */
    AuthenticatorAuthenticationService(Handler handler, Authenticator authenticator) {
        this.handler = Objects.requireNonNull(handler);
        this.authenticator = Objects.requireNonNull(authenticator);
    }

    /**
     * Creates a new authentication service, by testing the AM version to use the appropriate tool and to configure the
     * authentication accordingly.
     * @param amHandler HTTP handler to use to perform authentication calls to AM
     * @param authenticateUri URI of the authenticate endpoint of the used tool (application module or agent tree), only
     *                        referencing the realm it belongs to.
     * @param version Version of AM to authenticate against
     * @return Initialized AuthenticationService
     */
    public static AuthenticationService createAgentAuthenticationService(final Handler amHandler,
                                                                         final URI authenticateUri,
                                                                         final AmVersion version) {
        // Before 7.3 only the Application module is used. From 7.3 the Agent tree is tried first,
        // with the Application module as fallback after an unrecoverable or runtime failure.
        if (version.is(org.braledex.openig.tools.am.Version.lowerThan(org.braledex.openig.tools.am.Version.v(7, 3)))) {
            return new AuthenticatorAuthenticationService(amHandler, new ApplicationModuleAuthenticator(authenticateUri));
        } else {
            return new FallbackAuthenticationService(
                    new AuthenticatorAuthenticationService(amHandler, new AgentTreeAuthenticator(
                                                                                amHandler,
                                                                                authenticateUri)),
                    new AuthenticatorAuthenticationService(amHandler, new ApplicationModuleAuthenticator(authenticateUri)));
        }
    }

    @Override
    public Promise<SsoToken, AuthenticationException> authenticate(Context context,
                                                                   String username,
                                                                   SecretReference<GenericSecret> passwordRef) {
        // A null reference is rejected before any call to AM.
        if (passwordRef == null) {
            return Promises.newExceptionPromise(new AuthenticationException("The password reference cannot be null"));
        }

        // The template is fetched before the secret is read, so the password is revealed only when
        // the request body is built. The char array is used only inside revealAsUtf8.
        return authenticator.callbacks(context)
                            .thenAsync(callbacks -> passwordRef.getAsync()
                                                               // Construct the authentication request with the provided username and password
                                                               .then(secret -> secret.revealAsUtf8(
                                                                       password -> authenticationRequest(authenticator.populateCallbacks(context, username, password, callbacks))),
                                                                     e -> {
                                                                         throw new AuthenticationException("Can't retrieve password value", e);
                                                                     })
                                                               // Perform the request
                                                               .thenAsync(request -> handler.handle(context, request)
                                                                                            .thenAsync(CloseSilentlyAsyncFunction.closeSilently(this::processAuthenticationResponse),
                                                                                                       NeverThrowsException.neverThrownAsync())
                                                                                            // Logs the username when success
                                                                                            .thenOnResult(ignore -> logger.debug("Authentication successful for {}", username))
                                                                                            // Logs the username when failed
                                                                                            .thenCatch(e -> fail(e, username))
                                                                                            .thenCatchRuntimeException(e -> fail(e, username))
                                                                                            // Closes the request
                                                                                            .thenAlways(request::close)));
    }

    /**
     * Never returns. The SsoToken return type only lets it sit in the promise chain.
     */
    private SsoToken fail(Throwable throwable, String username) throws AuthenticationException {
        logger.error("Authentication failed for {}", username);

        if (throwable instanceof AuthenticationException) {
            throw (AuthenticationException) throwable;
        } else {
            throw new AuthenticationException("Authentication failed", throwable);
        }

    }

    private Request authenticationRequest(JsonValue entity) {
        Request request = new Request();
        request.setUri(authenticator.authenticateUri());
        request.setMethod("POST");
        request.getEntity().setJson(entity);
        request.getHeaders()
               .add(ACCEPT_VERSION_2_0);

        return request;
    }

    private Promise<SsoToken, AuthenticationException> processAuthenticationResponse(final Response response) {
        if (response.getStatus().equals(Status.OK)) {
            Entity entity = response.getEntity();
            return entity.getJsonAsync()
                         .then(JsonValue::json)
                         .thenAsync(json -> processJsonAuthenticationResponse(entity, json),
                                    e -> Promises.newExceptionPromise(
                                            new AuthenticationException("Can't parse the authentication response", e)));
        }
        final String message = "Authentication failed, response status " + response.getStatus();
        // Only 400 is unrecoverable here. A 401 on authentication stays recoverable, unlike during
        // the template request.
        if (response.getStatus().equals(Status.BAD_REQUEST)) {
            return Promises.newExceptionPromise(new UnrecoverableAuthenticationException(message, response.getCause()));
        }

        return Promises.newExceptionPromise(new AuthenticationException(message, response.getCause()));
    }

    /**
     * Processes a JSON response of an authentication call to AM, returning the related 'tokenId'.
     * @param entity Entity of the response, to be logged if no 'tokenId' is found
     * @param json Decoded JSON of the response
     */
    private Promise<SsoToken, AuthenticationException> processJsonAuthenticationResponse(Entity entity, JsonValue json) {
        // A 200 counts as success only if it carries a tokenId. Without one, AM expects more
        // callbacks, which this service cannot answer.
        String tokenId = json.get("tokenId")
                             .asString();
        if (tokenId != null) {
            return Promises.newResultPromise(new SsoToken(tokenId));
        } else {
            // Useful for debugging only.
            return entity.getStringAsync()
                         .thenAsync(str -> {
                                        logger.debug("Possible 2FA response: {}", str);
                                        return Promises.newExceptionPromise(new AuthenticationException("Authentication service cannot be used with multi-factor authentication (see AM login chains), missing 'tokenId' attribute"));
                                    },
                                    e -> Promises.newExceptionPromise(
                                            new AuthenticationException("Can't parse the authentication response", e)));
        }
    }

}
