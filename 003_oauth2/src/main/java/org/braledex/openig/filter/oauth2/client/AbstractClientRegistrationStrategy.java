package org.braledex.openig.filter.oauth2.client;

import static java.util.Arrays.asList;
import static java.util.Objects.requireNonNull;
import static org.braledex.http.filter.Filters.newUrlEncodedHttpBasicAuthFilter;
import static org.braledex.http.handler.Handlers.chainOf;
import static org.braledex.json.JsonValueFunctions.optionalOf;
import static org.braledex.secrets.Purpose.VERIFY;
import static org.braledex.util.CloseSilentlyAsyncFunction.closeSilently;
import static org.braledex.util.promise.Promises.newExceptionPromise;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import javax.crypto.spec.SecretKeySpec;

import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.http.oauth2.ClientSecretPostAuthenticationFilter;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Responses;
import org.braledex.json.JsonValue;
import org.braledex.json.JsonValueFunctions;
import org.braledex.json.jose.jws.SigningManager;
import org.braledex.openig.filter.oauth2.client.ClientRegistration.AuthenticationMethod;
import org.braledex.openig.tools.jwt.validation.JwsSignatureVerifier;
import org.braledex.secrets.GenericSecret;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.SecretBuilder;
import org.braledex.secrets.SecretReference;
import org.braledex.secrets.SecretsProvider;
import org.braledex.secrets.credentials.CredentialPair;
import org.braledex.secrets.keys.VerificationKey;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;

/**
 * Common services for client registration strategies.
 */
abstract class AbstractClientRegistrationStrategy implements ClientRegistrationStrategy {

    /**
     * Used when the registration response has no "id_token_signed_response_alg". Any algorithm not
     * starting with "HS" is checked with the issuer's public keys.
     */
    public static final String DEFAULT_ID_TOKEN_SIGNATURE_ALGORITHM = "RS256";
    /**
     * Algorithms named with this prefix, such as "HS256", are treated as HMAC and verified with
     * the client secret instead of issuer keys.
     */
    public static final String HMAC_ALGORITHM_PREFIX = "HS";

    private final Handler registrationHandler;
    /** The metadata we have registered to the AS. */
    protected final JsonValue clientMetadata;
    protected final Clock clock;

    AbstractClientRegistrationStrategy(final Handler registrationHandler,
                                       final JsonValue clientMetadata,
                                       final Clock clock) {
        // This handler sends the registration POST. It is also the base of the authenticated chain
        // given to each ClientRegistration.
        this.registrationHandler = requireNonNull(registrationHandler, "'discoveryHandler' must not be null");
        this.clientMetadata = requireNonNull(clientMetadata, "'clientMetadata' must not be null'");
        this.clock = requireNonNull(clock);
    }

    /**
     * The metadata map is sent as the request entity. The request is closed whatever the outcome,
     * and the response is closed after it is handled. Exceptions from the handler pass through
     * unchanged.
     */
    Promise<JsonValue, RegistrationException> handleDynamicClientRegistrationRequest(Context context,
                                                                                     JsonValue metadata,
                                                                                     URI registrationEndpoint) {
        final Request request = new Request();
        request.setMethod("POST");
        request.setUri(registrationEndpoint);
        request.setEntity(metadata.asMap());

        return registrationHandler.handle(context, request)
                                  .thenAlways(request::close)
                                  .thenAsync(closeSilently(response -> handleDynamicClientRegistrationResponse(response, metadata)),
                                             Responses.noopExceptionAsyncFunction());
    }

    private Promise<JsonValue, RegistrationException> handleDynamicClientRegistrationResponse(
            final Response response, final JsonValue providedClientMetadata) {
        // Any non-2xx status fails registration. The response cause may be null when the server
        // answered normally with an error status.
        if (!response.getStatus().isSuccessful()) {
            return newExceptionPromise(new RegistrationException(
                    "Cannot perform dynamic registration: this can be caused by the distant server (busy, offline...)",
                    response.getCause()));
        }

        return OAuth2Utils.getJsonContentAsync(response)
                          .then(content -> {
                              /*
                               * The response MUST include client metadata that was either explicitly requested by
                               * client or filled in by AS.
                               */
                              final Map<String, Object> responseMetadataAsMap = content.asMap();
                              // putIfAbsent lets values returned by the AS win, and requested
                              // values only fill gaps. If "scope" was requested as "openid
                              // profile" and the response omits it, the result gets "openid
                              // profile". If the response says "openid", that value stays.
                              providedClientMetadata.asMap()
                                                    .forEach(responseMetadataAsMap::putIfAbsent);
                              return content;
                          }, error -> {
                              // Unparsable JSON is reported as a registration failure rather than
                              // the raw parse error.
                              throw new RegistrationException("Cannot perform dynamic registration: invalid response JSON content.", error);
                          });
    }

    ClientRegistration newClientRegistration(
            final String clientId, final Issuer issuer, final JsonValue responseMetadata)
            throws RegistrationException {
        // Splits on single spaces. A missing scope gives [""], a list holding one empty string,
        // and "openid  profile" with two spaces gives ["openid", "", "profile"].
        List<String> scopes = asList(responseMetadata.get("scope")
                                                     .as(optionalOf(JsonValue::asString))
                                                     .orElse("")
                                                     .trim()
                                                     .split(" "));

        // Only OIDC issuers get an ID Token verifier; other issuers leave it null. This runs
        // before the client authentication filter is built, so HMAC metadata errors surface first.
        JwsSignatureVerifier idTokenVerifier = issuer instanceof OidcIssuer
                ? idTokenVerifier((OidcIssuer) issuer, responseMetadata, clock)
                : null;

        // setup filter for client_secret_{basic/post} authentications
        final Filter clientAuthenticationFilter = clientAuthenticationFilter(clientId, issuer, responseMetadata);

        // The plain handler and the handler wrapped with client authentication are passed
        // separately.
        return new ClientRegistration(clientId, scopes, issuer, registrationHandler,
                                      chainOf(registrationHandler, clientAuthenticationFilter),
                                      idTokenVerifier,
                                      clock);
    }

    /**
     * Identifies the JWS signature verifier to use for ID Token signature validation. If the {@code id_token} is
     * HMAC-signed, the signature verifier will use the {@code client secret} as verification key, rather than
     * the {@code AuthorizationServer} public keys.
     *
     * @param issuer the AS' Issuer.
     * @param responseMetadata the metadata returned by the AS during dynamic registration.
     * @return the JwsSignatureVerifier configured to verify the ID Token.
     * @throws RegistrationException when metadata is invalid, or ID Token cannot be verified (ex: missing client secret,
     *                               missing public keys, missing ID Token signature verification capability, etc.)
     */
    private static JwsSignatureVerifier idTokenVerifier(OidcIssuer issuer, JsonValue responseMetadata, Clock clock)
            throws RegistrationException {
        // Read before the algorithm check. It may be null, which only matters for HMAC algorithms.
        String clientSecret = responseMetadata.get("client_secret").asString();

        String idTokenSignatureAlgorithm = responseMetadata.get("id_token_signed_response_alg")
                .defaultTo(DEFAULT_ID_TOKEN_SIGNATURE_ALGORITHM)
                .asString();

        // For example "RS256" or "ES256" need the issuer's keys, and registration fails if the
        // issuer has none.
        if (!idTokenSignatureAlgorithm.startsWith(HMAC_ALGORITHM_PREFIX)) {
            return issuer.idTokenSignatureVerifier()
                    .orElseThrow(() -> new RegistrationException(
                            "Issuers public keys not found. Impossible to validate ID Tokens."));
        } else {
            if (clientSecret != null) {
                // The UTF-8 bytes of the client secret are the HMAC key, labelled with the
                // algorithm name, e.g. "HS256".
                VerificationKey key = toVerificationKey(clientSecret, idTokenSignatureAlgorithm, clock);
                return new JwsSignatureVerifier(new SigningManager(new SecretsProvider(clock)
                        .useSpecificSecretForPurpose(VERIFY, key)), VERIFY);
            } else {
                throw new RegistrationException(
                        "Invalid Issuer's metadata: Can't verify ID Token HMAC without client secret");
            }
        }
    }

    /**
     * Expiry is set to Instant.MAX, so the key built from the secret never expires on its own.
     */
    private static VerificationKey toVerificationKey(String secret, String algorithm, Clock clock) {
        try {
            return new SecretBuilder()
                    .expiresAt(Instant.MAX)
                    .secretKey(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), algorithm))
                    .build(VERIFY);
        } catch (NoSuchSecretException e) {
            // this will never happen because key is provided
            throw new IllegalStateException("Failed to create the client secret from Issuer's metadata.", e);
        }
    }

    /**
     * Client registration requests are documented to be authorized on the client registration
     * endpoint, but this same mean is not used to authenticate the RP on subsequent interaction with the authorization
     * server (authorization code exchange, token revocation, etc.). So here we build a filter to authenticate the RP
     * when required.
     * @param clientId the AS client id
     * @param issuer the AS' Issuer.
     * @param responseMetadata the metadata returned by the AS during dynamic registration.
     * @return a filter equipped with the required authentication credentials.
     */
    Filter clientAuthenticationFilter(String clientId, Issuer issuer, JsonValue responseMetadata) {
        // we're going to handle only client_secret_post or client_secret_basic authentication (pre or post form encoded).
        AuthenticationMethod clientSecretAuthMethod =
                responseMetadata.get("token_endpoint_auth_method")
                        .defaultTo(AuthenticationMethod.CLIENT_SECRET_BASIC.methodName())
                        .as(JsonValueFunctions.enumConstant(
                                ClientRegistration.AuthenticationMethod.class));

        // the secret must be present in the response metadata
        String clientSecret =
                requireNonNull(responseMetadata.get("client_secret")
                                               .required()
                                               .asString(),
                               "The client secret must be provided");
        // The secret is required here, so registration fails without "client_secret" even when the
        // ID Token is not HMAC-signed. The same fixed secret is used for every request.
        SecretReference<GenericSecret> secretReference =
                SecretReference.constant(GenericSecret.password(clientSecret.toCharArray()));
        // Only CLIENT_SECRET_POST sends credentials in the form body. Any other method, including
        // the default, falls through to HTTP Basic.
        if (AuthenticationMethod.CLIENT_SECRET_POST.equals(clientSecretAuthMethod)) {
            return new ClientSecretPostAuthenticationFilter(
                    CredentialPair.fixedPrincipalCredentialPair(clientId, secretReference));
        }
        // Client id and secret are URL-encoded before Basic encoding.
        return newUrlEncodedHttpBasicAuthFilter(
                CredentialPair.fixedPrincipalCredentialPair(clientId, secretReference));
    }

    /**
     * Returned rather than thrown, so callers choose how to fail.
     */
    static RegistrationException noRedirectUrisRegistrationException() {
        return new RegistrationException("Cannot perform dynamic registration: 'redirect_uris' should be defined");
    }
}
