/*
 * Builds an OpenID provider description either from a discovery metadata JSON document,
 * asynchronously, or from values declared directly. In the metadata path, the code first reads
 * jwks_uri and loads the key set through the given handler. The secrets provider that results is
 * wrapped into an ID token signature verifier, and only then are the endpoint fields read and the
 * private constructor called. Any failure on that path is reported as a DiscoveryException naming
 * the provider. The declaration path builds the verifier synchronously from a given secrets
 * provider and purpose. Optional endpoints and the verifier are held as Optionals, while the
 * identifier and skew allowance must be non-null.
 */
package org.braledex.openig.filter.oauth2.client;

import java.net.URI;
import java.time.Clock;
import java.time.Duration;
import java.util.Objects;
import java.util.Optional;

import org.braledex.http.Handler;
import org.braledex.json.JsonValue;
import org.braledex.json.JsonValueFunctions;
import org.braledex.json.jose.exceptions.FailedToLoadJWKException;
import org.braledex.json.jose.jws.SigningManager;
import org.braledex.openig.secrets.JwkSetSecretStoreHeaplet;
import org.braledex.openig.tools.jwt.validation.JwsSignatureVerifier;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.SecretsProvider;
import org.braledex.secrets.keys.VerificationKey;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;

/**
 * The _additional_ configuration metadata from the OpenID provider that enables the relying party to support OIDC
 * protocol.
 */
final class OidcIssuer extends Issuer {

    // --- Metadata fields
    private final String identifier;
    /**
     * Empty when the metadata or declaration supplies no value for this endpoint.
     */
    private final java.util.Optional<URI> userInfoEndpoint;
    private final java.util.Optional<URI> endSessionEndpoint;
    /**
     * Empty when no verifier was built, for example by fromDeclaration with a null secrets
     * provider or purpose.
     */
    private final java.util.Optional<JwsSignatureVerifier> signatureVerifier;
    private final Duration skewAllowance;

    static Promise<OidcIssuer, DiscoveryException> fromMetadata(String name,
                                                                JsonValue metadata,
                                                                Handler handler,
                                                                Clock clock,
                                                                Duration skewAllowance) {
        // Bad arguments are reported as a failed promise instead of a thrown exception; this check
        // sits outside the catch chain below, so the failure stays a NullPointerException.
        if (name == null || metadata == null || handler == null || clock == null || skewAllowance == null) {
            return Promises.newRuntimeExceptionPromise(new NullPointerException("parameters can't be null."));

        }
        // The endpoint fields are read only after the key set has loaded. A missing issuer,
        // authorization_endpoint or token_endpoint fails at required(), and the two catch steps
        // map checked and runtime failures alike to DiscoveryException.
        return signatureVerifier(metadata, handler, clock)
                .then(verifier -> new OidcIssuer(name,
                                metadata.get("issuer").required().asString(),
                                metadata.get("authorization_endpoint").required().as(JsonValueFunctions.uri()),
                                metadata.get("token_endpoint").required().as(JsonValueFunctions.uri()),
                                metadata.get("registration_endpoint").as(JsonValueFunctions.uri()),
                                metadata.get("userinfo_endpoint").as(JsonValueFunctions.uri()),
                                metadata.get("revocation_endpoint").as(JsonValueFunctions.uri()),
                                metadata.get("end_session_endpoint").as(JsonValueFunctions.uri()),
                                skewAllowance,
                                verifier))
                .thenCatch(e -> toDiscoveryException(name, e))
                .thenCatchRuntimeException(re -> toDiscoveryException(name, re));


    }

    /**
     * No metadata is fetched here, so the issuer is built at once and lacks ID token verification
     * when no secrets provider or purpose is given.
     */
    static OidcIssuer fromDeclaration(String name,
                                      String identifier,
                                      URI authorizeEndpoint,
                                      URI tokenEndpoint,
                                      URI registrationEndpoint,
                                      URI userInfoEndpoint,
                                      URI revocationEndpoint,
                                      URI endSessionEndpoint,
                                      Duration skewAllowance,
                                      SecretsProvider secretsProvider,
                                      Purpose<VerificationKey> verificationKeyPurpose) {

        return new OidcIssuer(name,
                identifier,
                authorizeEndpoint,
                tokenEndpoint,
                registrationEndpoint,
                userInfoEndpoint,
                revocationEndpoint,
                endSessionEndpoint,
                skewAllowance,
                signatureVerifier(secretsProvider, verificationKeyPurpose));
    }

    private static Promise<JwsSignatureVerifier, FailedToLoadJWKException> signatureVerifier(
            JsonValue metadata,
            Handler handler,
            Clock clock) {
        // jwks_uri is required; the key set it names is fetched through the handler, and the
        // resulting provider is used with Purpose.VERIFY.
        return Promises.<URI, FailedToLoadJWKException>newPromise(() ->
                metadata.get("jwks_uri")
                        .required()
                        .as(JsonValueFunctions.uri())
        ).thenAsync(jwksUri -> JwkSetSecretStoreHeaplet.jwkSetSecretProvider(jwksUri, handler, clock))
                .then(secretsProvider -> signatureVerifier(secretsProvider, Purpose.VERIFY));
    }

    private static JwsSignatureVerifier signatureVerifier(SecretsProvider secretsProvider,
                                                          Purpose<VerificationKey> purpose) {
        // The null result becomes an empty Optional in the constructor, meaning no verifier is
        // available.
        if (secretsProvider == null || purpose == null) {
            return null;
        }
        return new JwsSignatureVerifier(new SigningManager(secretsProvider), purpose);
    }

    /**
     * The return type only lets this fit the thenCatch callbacks; the method never returns and
     * always throws.
     */
    private static OidcIssuer toDiscoveryException(String name, Throwable t) throws DiscoveryException {
        throw new DiscoveryException("Failed to read OpenID provider '" + name + "' metadata", t);
    }

    //prevents direct construction
    private OidcIssuer(String name,
                       String identifier,
                       URI authorizeEndpoint,
                       URI tokenEndpoint,
                       URI registrationEndpoint,
                       URI userInfoEndpoint,
                       URI revocationEndpoint,
                       URI endSessionEndpoint,
                       Duration skewAllowance,
                       JwsSignatureVerifier signatureVerifier) {
        // Registration and revocation endpoints go to the superclass, while the OIDC-only
        // endpoints are kept here.
        super(name, authorizeEndpoint, tokenEndpoint, registrationEndpoint, revocationEndpoint);
        // Identifier and skew allowance are mandatory; a null from either factory fails here with
        // NullPointerException.
        this.identifier = Objects.requireNonNull(identifier);
        this.skewAllowance = Objects.requireNonNull(skewAllowance);
        this.userInfoEndpoint = Optional.ofNullable(userInfoEndpoint);
        this.endSessionEndpoint = Optional.ofNullable(endSessionEndpoint);
        this.signatureVerifier = Optional.ofNullable(signatureVerifier);
    }

    String getIdentifier() {
        return identifier;
    }

    Duration getSkewAllowance() {
        return skewAllowance;
    }

    Optional<URI> getUserInfoEndpoint() {
        return userInfoEndpoint;
    }

    Optional<URI> getEndSessionEndpoint() {
        return endSessionEndpoint;
    }

    /**
     * Returns the verifier built from the provider's keys, used to check ID token signatures when
     * present.
     */
    Optional<JwsSignatureVerifier> idTokenSignatureVerifier() {
        return signatureVerifier;
    }
}
