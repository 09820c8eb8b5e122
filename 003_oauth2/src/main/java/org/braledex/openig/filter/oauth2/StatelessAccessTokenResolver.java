/*
 * Resolves a compact JWT access token into an AccessTokenInfo locally, without calling the issuer.
 * A JwtVerifyingReconstruction first parses the string and either checks its signature or decrypts
 * it. The resolver's own JwtValidator then checks the issuer, tokenName and time claims, and the
 * claims set becomes the token info. The Heaplet builds the resolver from route configuration: it
 * uses decryption when decryptionSecretId is set, otherwise signature verification, and fails if
 * neither is set. Every failure, from an empty token through parsing, crypto and claim checks,
 * ends as an AccessTokenException in the returned promise.
 */
package org.braledex.openig.filter.oauth2;

import java.io.IOException;
import java.time.Clock;
import java.time.Duration;
import java.util.Objects;
import java.util.stream.Collectors;

import org.braledex.http.oauth2.AccessTokenException;
import org.braledex.http.oauth2.AccessTokenInfo;
import org.braledex.http.oauth2.AccessTokenResolver;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Responses;
import org.braledex.json.JsonValue;
import org.braledex.json.JsonValueFunctions;
import org.braledex.json.jose.exceptions.JweDecryptionCheckedException;
import org.braledex.json.jose.exceptions.JwtReconstructionException;
import org.braledex.json.jose.jwe.EncryptedJwt;
import org.braledex.json.jose.jwe.SignedThenEncryptedJwt;
import org.braledex.json.jose.jws.EncryptedThenSignedJwt;
import org.braledex.json.jose.jws.SignedJwt;
import org.braledex.json.jose.jws.SigningManager;
import org.braledex.json.jose.jwt.Jwt;
import org.braledex.json.jose.jwt.JwtClaimsSet;
import org.braledex.openig.heap.GenericHeaplet;
import org.braledex.openig.heap.HeapException;
import org.braledex.openig.model.type.service.NoTypeInfo;
import org.braledex.openig.secrets.SecretsProviderHeaplet;
import org.braledex.openig.tools.JwtUtil;
import org.braledex.openig.tools.jwt.validation.Constraints;
import org.braledex.openig.tools.jwt.validation.JwsSignatureVerifier;
import org.braledex.openig.tools.jwt.validation.JwtValidator;
import org.braledex.openig.tools.jwt.validation.JwtValidatorResult;
import org.braledex.openig.tools.jwt.validation.Violation;
import org.braledex.openig.util.JsonValues;
import org.braledex.openig.util.PredicateUtil;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.SecretsProvider;
import org.braledex.secrets.keys.DataDecryptionKey;
import org.braledex.secrets.keys.VerificationKey;
import org.braledex.services.context.Context;
import org.braledex.util.AsyncFunction;
import org.braledex.util.Function;
import org.braledex.util.Strings;
import org.braledex.util.Supplier;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves Access Token metadata from a stateless (Self-Contained) Access Token. A signed access token is
 * verified using a {@literal verificationSecretId} bound to a
 * {@link VerificationKey} {@link org.braledex.secrets.SecretsProvider}.
 *
 * <pre>
 *     {@code
 *     {
 *         "name": "JwtVerificationAccessTokenResolver",
 *         "type": "StatelessAccessTokenResolver",
 *         "config": {
 *             "issuer": "https://am.example.com/openam/oauth2/realms/myrealm",
 *             "verificationSecretId": "my.certificate",
 *             "secretsProvider": "MySecretProvider"
 *         }
 *     }
 *     }
 * </pre>
 *
 * An encrypted access token is decrypted using a {@literal decryptionSecretId} bound to a
 * {@link DataDecryptionKey} {@link org.braledex.secrets.SecretsProvider}.
 *
 * <pre>
 *     {@code
 *     {
 *         "name": "JwtVerificationAccessTokenResolver",
 *         "type": "StatelessAccessTokenResolver",
 *         "config": {
 *             "issuer": "https://am.example.com/openam/oauth2/realms/myrealm",
 *             "decryptionSecretId": "private.key",
 *             "secretsProvider": "MySecretProvider"
 *         }
 *     }
 *     }
 * </pre>
 *
 * @see org.braledex.http.oauth2.resolver.TokenIntrospectionAccessTokenResolver
 */
public class StatelessAccessTokenResolver implements AccessTokenResolver {

    /**
     * Configuration key for the required secrets provider heap object, read by the Heaplet below.
     */
    static final String CONFIG_SECRETS_PROVIDER = "secretsProvider";
    /**
     * Required value of the "tokenName" claim; a token carrying any other name fails claim
     * validation.
     */
    private static final String ACCESS_TOKEN_NAME = "access_token";

    /**
     * Either the signature-verifying or the decrypting strategy, chosen by the Heaplet; it always
     * runs before the claim checks in resolve.
     */
    private final JwtVerifyingReconstruction jwtVerifyingReconstruction;
    /**
     * Claim-level validator built once in the constructor and reused for every token this instance
     * resolves.
     */
    private final JwtValidator jwtValidator;

    /**
     * Creates a Stateless Access Token resolver.
     *
     * @param issuer
     *         OAuth2 Authorization Server issuing the tokens
     * @param jwtVerifyingReconstruction
     *         reconstructs and verifies the JWT using the known signing or encryption secret
     * @param clock
     *         used to validate expiration time
     * @param skewAllowance
     *         skew allowance for time validation
     */
    StatelessAccessTokenResolver(String issuer,
                                 JwtVerifyingReconstruction jwtVerifyingReconstruction,
                                 Clock clock,
                                 Duration skewAllowance) {
        // The issuer must match exactly, the token name must be "access_token", iat and nbf must
        // be in the past, and exp must be in the future, all judged against the given clock with
        // the given skew; clock and skewAllowance throw NullPointerException here if null.
        this.jwtValidator = JwtValidator.builder(Objects.requireNonNull(clock))
                .withSkewAllowance(Objects.requireNonNull(skewAllowance))
                .claims("iss", Constraints.isEqualTo(issuer))
                .claims("tokenName", Constraints.isEqualTo(ACCESS_TOKEN_NAME))
                .claim("iat", JsonValues.instant(), Constraints.isInThePast())
                .claim("nbf", JsonValues.instant(), Constraints.isInThePast())
                .claim("exp", JsonValues.instant(), Constraints.isInTheFuture())
                .build();
        this.jwtVerifyingReconstruction = jwtVerifyingReconstruction;
    }

    @Override
    public Promise<AccessTokenInfo, AccessTokenException> resolve(final Context context,
                                                                  final Supplier<Request, IOException> request,
                                                                  final String token) {

        // Null or empty tokens fail immediately, so the reconstruction step never sees empty
        // input.
        if (Strings.isNullOrEmpty(token)) {
            return Promises.newExceptionPromise(new AccessTokenException("No token supplied"));
        }

        // Any reconstruction failure short-circuits the chain, so the claims of a token whose
        // signature or decryption failed are never examined.
        return jwtVerifyingReconstruction.reconstruct(token)
                .thenAsync(new AsyncFunction<Jwt, AccessTokenInfo, AccessTokenException>() {
                    @Override
                    public Promise<AccessTokenInfo, AccessTokenException> apply(Jwt jwt) {
                        // The result holds either no violations or all of them; handleValidation
                        // turns it into token info or a failure.
                        return jwtValidator.report(jwt)
                        .then(handleValidation(token, jwt), Responses.noopExceptionFunction());
                    }
                });
    }

    /**
     * Returns a function that gives the token info for a valid result, or throws with every
     * violation description joined by ", ". For two violations a and b the message is "The JWT
     * cannot be validated: a, b".
     */
    Function<JwtValidatorResult, AccessTokenInfo, AccessTokenException> handleValidation(String token, Jwt jwt) {
        return result -> {
            if (!result.isValid()) {
                String violations = result.getViolations().stream()
                        .map(Violation::description)
                        .collect(Collectors.joining(", "));

                throw new AccessTokenException("The JWT cannot be validated: " + violations);
            }

            return asAccessTokenInfo(token, jwt.getClaimsSet());
        };
    }

    /**
     * Keeps the raw token string, the whole claims set as JSON, the scope claim read as a set of
     * strings, and the expiration as given by getTime() on the exp claim.
     */
    private AccessTokenInfo asAccessTokenInfo(String token, JwtClaimsSet claimsSet) {
        long expirationTime = claimsSet.getExpirationTime().getTime();
        JsonValue json = claimsSet.toJsonValue();
        return new AccessTokenInfo(json, token, json.get("scope").as(JsonValueFunctions.setOf(String.class)),
                                   expirationTime);
    }

    /**
     * Provides a reconstructed JWT from a String.
     *
     * This reconstructed JWT can be a signed JWT ({@link SignedJwt}) or the content of an encrypted JWT
     * ({@link EncryptedJwt}).
     *
     * @see {@link SignedJwtVerifyingReconstruction}
     * @see {@link EncryptedJwtVerifyingReconstruction}
     */
    @VisibleForTesting
    interface JwtVerifyingReconstruction {

        /**
         * Converts a String JWT into a reconstructed JWT.
         *
         * @param token
         *          JWT
         * @return A reconstructed JWT (signed or decrypted)
         */
        Promise<Jwt, AccessTokenException> reconstruct(String token);
    }

    /**
     * Provides signed JWT from a String, ensuring that signature is valid (using configured {@link JwsSignatureVerifier
     * signature verifier}).
     */
    private static class SignedJwtVerifyingReconstruction implements JwtVerifyingReconstruction {

        /**
         * Holds only a signature constraint; time and issuer claims are left to the outer
         * resolver's validator.
         */
        private final JwtValidator validator;

        /**
         * The builder takes a clock, but only the signature constraint is registered on it.
         */
        SignedJwtVerifyingReconstruction(JwsSignatureVerifier verifier, Clock clock) {
            this.validator = JwtValidator.builder(clock)
                        .jwt(Constraints.hasValidSignature(verifier))
                        .build();
        }

        @Override
        public Promise<Jwt, AccessTokenException> reconstruct(String token) {
            // If parsing fails, the failed promise skips validate entirely.
            return signedJwt(token).thenAsync(this::validate);
        }

        private Promise<SignedJwt, AccessTokenException> signedJwt(String token) {
            try {
                // The token is parsed as a generic Jwt so that its concrete type can be checked
                // before it is treated as signed.
                Jwt jwt = JwtUtil.reconstructJwt(token, Jwt.class);

                // Plain and encrypted tokens are rejected here; only signed ones go on to
                // signature checking.
                if (!(jwt instanceof SignedJwt)) {
                    throw new AccessTokenException("Provided JWT is not signed");
                }
                // Nested encrypted-then-signed tokens are refused by this strategy.
                if (jwt instanceof EncryptedThenSignedJwt) {
                    throw new AccessTokenException("Encrypted then signed JWT not supported");
                }
                return Promises.newResultPromise((SignedJwt) jwt);
            } catch (JwtReconstructionException e) {
                return Promises.newExceptionPromise(new AccessTokenException(
                        "Cannot build a JWT from the given access_token", e));
            } catch (AccessTokenException e) {
                return Promises.newExceptionPromise(e);
            }
        }

        /**
         * Validates the JWT signature using the configured {@link JwtValidator}.
         *
         * @param jwt JWT Token
         * @return a promise of the verified JWT, failed with an {@link AccessTokenException} in case of signature
         *         verification failure
         */
        private Promise<Jwt, AccessTokenException> validate(Jwt jwt) {
            // A valid report returns the same jwt unchanged. Violations produce a failure listing
            // them joined by ", ". A failure of the report itself, raised while looking up
            // candidate keys, is wrapped with its cause.
            return validator.report(jwt)
                    .then(jwtValidatorResult -> {
                              if (jwtValidatorResult.isValid()) return jwt;

                              String violations = jwtValidatorResult.getViolations().stream()
                                      .map(Violation::description)
                                      .collect(Collectors.joining(", "));

                              throw new AccessTokenException("The JWT signature cannot be verified: " + violations);
                          },
                          e -> {
                              throw new AccessTokenException("An error occurred while looking for the candidate keys to"
                                                                     + " verify to the token", e);
                          });
        }
    }

    /**
     * Handles encrypted tokens: it parses the token, requires an authenticated encryption
     * algorithm, then decrypts with keys found for the configured purpose. The promise carries the
     * decrypted inner Jwt, and only its claims are validated afterwards.
     */
    private static class EncryptedJwtVerifyingReconstruction implements JwtVerifyingReconstruction {

        private final SecretsProvider secretsProvider;
        private final Purpose<DataDecryptionKey> purpose;

        EncryptedJwtVerifyingReconstruction(SecretsProvider secretsProvider, Purpose<DataDecryptionKey> purpose) {
            this.secretsProvider = secretsProvider;
            this.purpose = purpose;
        }

        @Override
        public Promise<Jwt, AccessTokenException> reconstruct(String token) {
            try {
                // The algorithm check runs synchronously before decrypt, so a token with
                // unauthenticated encryption never reaches key lookup; its exception, like any
                // parse rejection, is caught below and returned as a failed promise.
                return validate(encryptedJwt(token))
                        .decrypt(secretsProvider, purpose)
                        .then(Jwt.class::cast)
                        .thenCatch(onException());
            } catch (AccessTokenException e) {
                return Promises.newExceptionPromise(e);
            }
        }

        /**
         * Checks only the header's algorithm and returns the same instance so the call can be
         * chained straight into decrypt.
         */
        public EncryptedJwt validate(EncryptedJwt jwt) throws AccessTokenException {
            if (!jwt.getHeader().getAlgorithm().isAuthenticated()) {
                throw new AccessTokenException("JWT encrypted with unauthenticated encryption not supported");
            }
            return jwt;
        }

        /**
         * Decryption failures keep their cause inside the resulting AccessTokenException.
         */
        private Function<JweDecryptionCheckedException, Jwt, AccessTokenException> onException() {
            return callbackException -> {
                throw new AccessTokenException("An error occurred while decrypting the JWT", callbackException);
            };
        }

        /**
         * Mirrors signedJwt but throws instead of returning a promise, because reconstruct catches
         * and converts the exception.
         */
        private EncryptedJwt encryptedJwt(String token) throws AccessTokenException {
            EncryptedJwt jwt;

            try {
                Jwt encryptedJwt = JwtUtil.reconstructJwt(token, Jwt.class);

                if (!(encryptedJwt instanceof EncryptedJwt)) {
                    throw new AccessTokenException("Provided JWT is not encrypted");
                }
                // Nested signed-then-encrypted tokens are refused by this strategy.
                if (encryptedJwt instanceof SignedThenEncryptedJwt) {
                    throw new AccessTokenException("Signed then encrypted JWT not supported");
                }
                jwt = (EncryptedJwt) encryptedJwt;
            } catch (JwtReconstructionException e) {
                throw new AccessTokenException("Cannot build a JWT from the given access_token", e);
            }
            return jwt;
        }

    }

    /**
     * Creates and initializes a Stateless Access Token resolver in an
     * OpenIG route.
     */
    @NoTypeInfo
    public static class Heaplet extends GenericHeaplet {

        /**
         * Logs configuration warnings: a dropped unlimited skew allowance and both secret ids
         * being set.
         */
        private static final Logger logger = LoggerFactory.getLogger(Heaplet.class);

        @Override
        public Object create() throws HeapException {
            // The heap's "Clock" object is shared by the claim validator and, for signed tokens,
            // by the signature validator.
            Clock clock = heap.get("Clock", Clock.class);

            // The skewAllowance setting is optional. An unlimited value is logged with its JSON
            // pointer and then discarded, and a missing or discarded value becomes Duration.ZERO.
            // Any finite value is converted with toJavaDuration.
            JsonValue skewAllowanceConfig = config.get("skewAllowance").as(evaluatedWithHeapProperties());
            Duration skewAllowance = skewAllowanceConfig.as(JsonValues.optionalOf(JsonValueFunctions.duration()))
                                    .filter(PredicateUtil.andLog(allowance -> !allowance.isUnlimited(),
                                                   logger -> logger.warn("[{}] Unlimited duration can not be used for"
                                                                                 + " skew allowance",
                                                                         skewAllowanceConfig.getPointer())))
                                    .map(allowance -> allowance.toJavaDuration())
                                    .orElse(Duration.ZERO);
            // Required, and evaluated with heap properties; it is compared for exact equality with
            // each token's iss claim.
            String issuer = config.get("issuer").as(evaluatedWithHeapProperties()).required().asString();
            // Required; a missing secretsProvider fails heap creation before any token is seen.
            SecretsProvider secretsProvider = config.get(CONFIG_SECRETS_PROVIDER)
                    .required()
                    .as(SecretsProviderHeaplet.secretsProvider(heap));

            return new StatelessAccessTokenResolver(issuer, jwtReconstruction(secretsProvider, clock), clock,
                                                    skewAllowance);
        }

        /**
         * decryptionSecretId takes precedence when both ids are present, with a warning. When
         * neither is set a HeapException is thrown, so the configuration must name at least one of
         * them.
         */
        private JwtVerifyingReconstruction jwtReconstruction(SecretsProvider secretsProvider, Clock clock)
                throws HeapException {

            JsonValue decryptionSecretId = config.get("decryptionSecretId");
            JsonValue verificationSecretId = config.get("verificationSecretId");

            if (verificationSecretId.isNotNull() && decryptionSecretId.isNotNull()) {
                logger.warn("Both 'verificationSecretId' and 'decryptionSecretId' were defined,"
                                    + " only the decryption configuration will be used.");
            }
            if (decryptionSecretId.isNotNull()) {
                return encryptedJwtVerifyingReconstruction(secretsProvider, decryptionSecretId);
            } else if (verificationSecretId.isNotNull()) {
                return signedJwtVerifyingReconstruction(secretsProvider, verificationSecretId, clock);
            } else {
                throw new HeapException("JWT verification configuration expected");
            }
        }

        private JwtVerifyingReconstruction encryptedJwtVerifyingReconstruction(SecretsProvider secretsProvider,
                                                                               JsonValue decryptionSecretId) {
            // The id is evaluated, required, and turned into a DataDecryptionKey purpose that the
            // provider resolves each time a token is decrypted.
            Purpose<DataDecryptionKey> purpose = decryptionSecretId.as(evaluatedWithHeapProperties()).required()
                    .as(JsonValues.purposeOf(DataDecryptionKey.class));

            return new EncryptedJwtVerifyingReconstruction(secretsProvider, purpose);
        }

        private JwtVerifyingReconstruction signedJwtVerifyingReconstruction(SecretsProvider secretsProvider,
                                                                            JsonValue verificationSecretId,
                                                                            Clock clock) {
            // Signature keys are looked up through a SigningManager over the same provider, using
            // a VerificationKey purpose built from the evaluated id.
            Purpose<VerificationKey> purpose = verificationSecretId.as(evaluatedWithHeapProperties()).required()
                    .as(JsonValues.purposeOf(VerificationKey.class));

            return new SignedJwtVerifyingReconstruction(new JwsSignatureVerifier(new SigningManager(secretsProvider),
                                                                                 purpose),
                                                        clock);
        }

    }
}
