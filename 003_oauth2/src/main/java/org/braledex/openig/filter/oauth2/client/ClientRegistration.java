package org.braledex.openig.filter.oauth2.client;

import static java.util.Objects.requireNonNull;

import java.time.Clock;
import java.util.List;

import org.braledex.http.Handler;
import org.braledex.openig.tools.jwt.validation.JwsSignatureVerifier;

/**
 * A client registered with an authorization server: its id, its scopes, its issuer, the handler that reaches the
 * server and the one that also authenticates the client, and what verifies its ID tokens.
 */
public class ClientRegistration {

    private final String clientId;
    private final List<String> scopes;
    private final Issuer issuer;
    private final Handler registrationHandler;
    private final Handler authenticatedHandler;
    private final JwsSignatureVerifier idTokenVerifier;
    private final Clock clock;

    /**
     * Creates a client registration.
     *
     * @param clientId the client id
     * @param scopes the scopes of the client
     * @param issuer the issuer the client is registered with
     * @param registrationHandler the handler that reaches the authorization server
     * @param authenticatedHandler the handler that reaches it and authenticates the client
     * @param idTokenVerifier verifies the signature of the ID tokens, {@code null} for a plain OAuth 2.0 issuer
     * @param clock the clock
     */
    public ClientRegistration(final String clientId,
                              final List<String> scopes,
                              final Issuer issuer,
                              final Handler registrationHandler,
                              final Handler authenticatedHandler,
                              final JwsSignatureVerifier idTokenVerifier,
                              final Clock clock) {
        this.clientId = requireNonNull(clientId);
        this.scopes = List.copyOf(scopes);
        this.issuer = requireNonNull(issuer);
        this.registrationHandler = requireNonNull(registrationHandler);
        this.authenticatedHandler = requireNonNull(authenticatedHandler);
        this.idTokenVerifier = idTokenVerifier;
        this.clock = requireNonNull(clock);
    }

    /** How a client authenticates to the token endpoint. */
    public enum AuthenticationMethod {
        /** HTTP Basic with the client id and secret. */
        CLIENT_SECRET_BASIC("client_secret_basic"),
        /** The client id and secret in the form. */
        CLIENT_SECRET_POST("client_secret_post");

        private final String methodName;

        AuthenticationMethod(final String methodName) {
            this.methodName = methodName;
        }

        /** @return the name of the method in the client metadata, such as {@code client_secret_basic}. */
        public String methodName() {
            return methodName;
        }
    }
}
