/*
 * Validates a JWT passed in the "jwt" query parameter, hands its claims to a plugin, and answers
 * with a redirect that carries a newly created assertion JWT. The Heaplet builds the validator and
 * the JWT factory from configuration, then chains the plugin's pre-processing filter in front of
 * this handler. In handle, the token is decoded and validated, process asks the plugin for extra
 * claims, and redirectWithAssertion merges them with the standard claims and appends the new JWT
 * to the incoming referer URI. A failing plugin does not stop the redirect; it becomes an
 * assertionError claim. A missing, malformed or invalid incoming JWT, or a failure to create the
 * new one, ends with an IllegalStateException instead of a response.
 */
package org.braledex.openig.handler.assertion;

import static org.braledex.http.util.Uris.appendQuery;
import static org.braledex.json.jose.jwt.JwtClaimsSetKey.AUD;
import static org.braledex.json.jose.jwt.JwtClaimsSetKey.EXP;
import static org.braledex.json.jose.jwt.JwtClaimsSetKey.IAT;
import static org.braledex.json.jose.jwt.JwtClaimsSetKey.ISS;
import static org.braledex.json.jose.jwt.JwtClaimsSetKey.NBF;
import static org.braledex.openig.http.protocol.ResponseUtils.newIllegalStateExceptionPromise;
import static org.braledex.openig.http.protocol.ResponseUtils.newRedirect;
import static org.braledex.openig.secrets.SecretsProviderHeaplet.secretsProvider;
import static org.braledex.openig.tools.jwt.validation.Constraints.canBeDecrypted;
import static org.braledex.openig.tools.jwt.validation.Constraints.equalsAttributeUsingKey;
import static org.braledex.openig.tools.jwt.validation.Constraints.hasValidSignature;
import static org.braledex.openig.tools.jwt.validation.Constraints.hasValidSignatureAndEncryption;
import static org.braledex.openig.tools.jwt.validation.Constraints.isInTheFuture;
import static org.braledex.openig.tools.jwt.validation.Constraints.isNotNull;
import static org.braledex.openig.util.JsonValues.instant;
import static org.braledex.openig.util.JsonValues.javaDuration;
import static org.braledex.openig.util.JsonValues.optionalOf;
import static org.braledex.openig.util.JsonValues.purposeOf;
import static org.braledex.openig.util.JsonValues.requiredHeapObject;
import static org.braledex.util.LambdaExceptionUtils.rethrowFunction;
import static org.braledex.util.promise.Promises.newRuntimeExceptionPromise;

import java.net.URI;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.braledex.http.Handler;
import org.braledex.http.handler.Handlers;
import org.braledex.http.protocol.Form;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.json.JsonValue;
import org.braledex.json.jose.common.JwtReconstruction;
import org.braledex.json.jose.exceptions.JwtRuntimeException;
import org.braledex.json.jose.jws.SigningManager;
import org.braledex.json.jose.jwt.Jwt;
import org.braledex.json.jose.jwt.JwtClaimsSet;
import org.braledex.json.jose.jwt.JwtClaimsSetKey;
import org.braledex.openig.heap.GenericHeaplet;
import org.braledex.openig.heap.HeapException;
import org.braledex.openig.model.type.service.NoTypeInfo;
import org.braledex.openig.tools.jwt.factory.JwtFactory;
import org.braledex.openig.tools.jwt.validation.JwsSignatureVerifier;
import org.braledex.openig.tools.jwt.validation.JwtConstraint;
import org.braledex.openig.tools.jwt.validation.JwtValidator;
import org.braledex.openig.tools.jwt.validation.Violation;
import org.braledex.openig.util.JwtFactoryConfigUtils;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.SecretsProvider;
import org.braledex.secrets.keys.DataDecryptionKey;
import org.braledex.secrets.keys.VerificationKey;
import org.braledex.services.context.Context;
import org.braledex.util.Strings;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validates the incoming JWT, passes its claims to the identity assertion plugin and redirects back to the
 * {@code referer} claim with a new assertion JWT.
 */
public final class IdentityAssertionHandlerTechPreview implements Handler {

    private static final Logger logger = LoggerFactory.getLogger(IdentityAssertionHandlerTechPreview.class);

    /**
     * Name of the claim that carries the plugin's error message when the plugin fails, so the peer
     * learns of the failure through the assertion JWT itself.
     */
    private static final String ASSERTION_ERROR_CLAIM = "assertionError";
    private static final String CONFIG_DECRYPTION_SECRET_ID = "decryptionSecretId";
    private static final String CONFIG_ENCRYPTION_BLOCK = "encryption";
    private static final String CONFIG_EXPIRE_DURATION = "expire";
    private static final String CONFIG_IDENTITY_ASSERTION_PLUGIN = "identityAssertionPlugin";
    private static final String CONFIG_PEER_IDENTIFIER = "peerIdentifier";
    private static final String CONFIG_SECRETS_PROVIDER = "secretsProvider";
    private static final String CONFIG_SELF_IDENTIFIER = "selfIdentifier";
    private static final String CONFIG_SIGNATURE = "signature";
    private static final String CONFIG_SKEW_ALLOWANCE = "skewAllowance";
    private static final String CONFIG_VERIFICATION_SECRET_ID = "verificationSecretId";
    /**
     * Used when "expire" is not configured; javaDuration parses this text into a Duration.
     */
    private static final String EXPIRE_DURATION_DEFAULT = "30 seconds";
    private static final JwtReconstruction JWT_DECODER = new JwtReconstruction();
    private static final String JWT_PARAMETER = "jwt";
    /**
     * The nonce travels in the sub claim: the incoming sub is required by the validator and is
     * copied unchanged into the outgoing sub.
     */
    private static final String NONCE_CLAIM = JwtClaimsSetKey.SUB.value();
    /**
     * The redirect target comes from the incoming JWT, not from the request, so it is covered by
     * the signature check.
     */
    private static final String REDIRECT_CLAIM = "referer";

    private final String peerIdentifier;
    private final Clock clock;
    private final Duration expire;
    private final String selfIdentifier;
    private final JwtFactory jwtFactory;
    private final JwtValidator jwtValidator;
    private final Map<String, Object> reportAttributes;
    private final IdentityAssertionPluginTechPreview plugin;

    private IdentityAssertionHandlerTechPreview(final Builder builder) {
        // The builder's identifier setters accept null, so a missing identifier fails here, when
        // build is called.
        this.peerIdentifier = Objects.requireNonNull(builder.peerIdentifier);
        this.clock = Objects.requireNonNull(builder.clock);
        this.expire = Objects.requireNonNull(builder.expire);
        this.selfIdentifier = Objects.requireNonNull(builder.selfIdentifier);
        this.jwtFactory = Objects.requireNonNull(builder.jwtFactory);
        this.jwtValidator = Objects.requireNonNull(builder.jwtValidator);
        this.plugin = Objects.requireNonNull(builder.plugin);

        // The validator's equalsAttributeUsingKey constraints look up these entries by claim name,
        // so an incoming JWT passes only when its iss equals peerIdentifier and its aud equals
        // selfIdentifier. The outgoing JWT reverses the two.
        this.reportAttributes = Map.of(AUD.value(), selfIdentifier, ISS.value(), peerIdentifier);
    }

    @Override
    public Promise<Response, NeverThrowsException> handle(final Context context,
                                                          final Request request) {
        final String incomingJwt = request.getQueryParams().getFirst(JWT_PARAMETER);
        // A null or empty parameter fails at once, before any decoding or validation.
        if (Strings.isNullOrEmpty(incomingJwt)) {
            return newIllegalStateExceptionPromise("No incoming JWT found in parameter: " + JWT_PARAMETER);
        }

        // Any failure from decoding, validation, the plugin's pre-processing or JWT creation falls
        // through to handleException. Plugin failures do not reach it, because process turns them
        // into an error claim.
        return validate(incomingJwt)
                .thenAsync(validatedJwt -> process(context, request, validatedJwt.getClaimsSet()))
                .thenCatch(e -> handleException(e));
    }

    private Promise<Jwt, IdentityAssertionException> validate(final String incomingJwt) {
        final Jwt decodedJwt;
        try {
            // A malformed token throws JwtRuntimeException here. It is passed on as a runtime
            // failure, not an IdentityAssertionException, so handleException logs no violations
            // for it.
            decodedJwt = JWT_DECODER.reconstructJwt(incomingJwt, Jwt.class);
        } catch (JwtRuntimeException e) {
            return newRuntimeExceptionPromise(e);
        }

        // The report runs every configured constraint against the token. Rule failures are
        // collected as violations; an error inside the validator itself is wrapped by the second
        // callback.
        return jwtValidator.report(decodedJwt, reportAttributes)
                .then(report -> {
                    if (report.isValid()) {
                        return decodedJwt;
                    }
                    throw new IdentityAssertionException("The incoming JWT was invalid", report.getViolations());
                }, e -> {
                    throw new IdentityAssertionException("There was an issue during JWT validation", e);
                });
    }

    private Promise<Response, IdentityAssertionException> process(final Context context,
                                                                  final Request request,
                                                                  final JwtClaimsSet incomingClaims) {
        // The plugin receives the validated claims as a plain map. Its success result is reduced
        // to a claims map, and its failure is mapped by errorClaim to a one-entry map, so
        // redirectWithAssertion runs in both cases.
        return plugin.process(context, request, incomingClaims.toJsonValue().asMap())
                     .then(IdentityAssertionClaims::assertionClaims, this::errorClaim)
                     .thenAsync(claims -> redirectWithAssertion(incomingClaims, claims));
    }

    private Map<String, Object> errorClaim(IdentityAssertionException e) throws IdentityAssertionException {
        // The stack trace is logged here because only the message reaches the peer.
        logger.error("Redirecting with {} claim in Assertion JWT due to:", ASSERTION_ERROR_CLAIM, e);
        return Map.of(ASSERTION_ERROR_CLAIM, e.getMessage());
    }

    private Response handleException(Exception e) {
        // Violation details are logged only at debug level and only for validation failures. Their
        // descriptions are concatenated with no separator.
        if (e instanceof IdentityAssertionException && logger.isDebugEnabled()) {
            ((IdentityAssertionException) e).violations()
                                            .ifPresent(violations -> logger.debug(
                                                    "The incoming JWT had the following violations: {}",
                                                    violations.stream()
                                                      .map(Violation::description)
                                                      .collect(Collectors.joining())));
        }
        // In all cases fail the handler with generic exception
        throw new IllegalStateException(e);
    }

    private Promise<Response, IdentityAssertionException> redirectWithAssertion(final JwtClaimsSet incomingClaims,
                                               final Map<String, Object> additionalClaims) {
        // The factory signs and encrypts according to the "signature" configuration. Its failure
        // is wrapped so handleException receives an IdentityAssertionException.
        return jwtFactory
                .create(assertionClaims(incomingClaims.get(NONCE_CLAIM).asString(),
                                        additionalClaims))
                .then(jwt -> {
                    final Form queryParams = new Form();
                    // build produces the compact serialized token, which becomes the single "jwt"
                    // query parameter of the redirect.
                    queryParams.putSingle(JWT_PARAMETER, jwt.build());

                    // The validator only checked that referer is non-null. URI.create throws
                    // IllegalArgumentException if its syntax is invalid.
                    final URI redirect = URI.create(incomingClaims.get(REDIRECT_CLAIM).asString());

                    // appendQuery adds the parameter to any query already present on the referer
                    // URI.
                    return newRedirect(appendQuery(redirect, queryParams).toString());
                },
                e -> {
                    throw new IdentityAssertionException("Failed to create the redirection with JWT", e);
                });
    }

    private Map<String, Object> assertionClaims(final String nonce,
                                                final Map<String, Object> additionalClaims) {
        // Example: now is 1000 s since the epoch and expire is 30 s, so iat = nbf = 1000 and exp =
        // 1030. toSeconds drops fractions, so an expire of 1.5 s adds only 1.
        final Instant now = clock.instant();
        // The plugin claims come first, so the values set below (nonce, iss, aud, iat, nbf and exp) replace a plugin
        // claim with the same name.
        Map<String, Object> template = new HashMap<>(additionalClaims);
        template.put(NONCE_CLAIM, nonce);
        template.put(ISS.value(), selfIdentifier);
        template.put(AUD.value(), peerIdentifier);
        template.put(IAT.value(), now.getEpochSecond());
        template.put(NBF.value(), now.getEpochSecond());
        template.put(EXP.value(), now.plusSeconds(expire.toSeconds()).getEpochSecond());
        return template;
    }

    /**
     * A builder for the {@link IdentityAssertionHandlerTechPreview}.
     */
    public static final class Builder {

        /**
         * Collaborators are final and passed to the constructor. The settings below are set
         * through chained calls and checked for null only when build constructs the handler.
         */
        private final Clock clock;
        private final JwtFactory jwtFactory;
        private final JwtValidator jwtValidator;
        private final IdentityAssertionPluginTechPreview plugin;

        private Duration expire;
        private String selfIdentifier;
        private String peerIdentifier;

        Builder(final IdentityAssertionPluginTechPreview plugin,
                final JwtFactory jwtFactory,
                final JwtValidator jwtValidator,
                final Clock clock) {
            this.clock = Objects.requireNonNull(clock);
            this.jwtFactory = Objects.requireNonNull(jwtFactory);
            this.jwtValidator = Objects.requireNonNull(jwtValidator);
            this.plugin = Objects.requireNonNull(plugin);
        }

        Builder expire(final Duration expire) {
            this.expire = Objects.requireNonNull(expire);
            return this;
        }

        Builder selfIdentifier(final String igIdentifier) {
            // Not checked for null here; the handler constructor rejects a null value.
            this.selfIdentifier = igIdentifier;
            return this;
        }

        Builder peerIdentifier(final String amIdentifier) {
            this.peerIdentifier = amIdentifier;
            return this;
        }

        /**
         * Returns a new {@link IdentityAssertionHandlerTechPreview} instance constructed with the values set on
         * this builder.
         *
         * @return
         *          a new {@link IdentityAssertionHandlerTechPreview} instance constructed with the values set on this
         *          builder
         */
        IdentityAssertionHandlerTechPreview build() {
            return new IdentityAssertionHandlerTechPreview(this);
        }

    }

    @NoTypeInfo
    public static class Heaplet extends GenericHeaplet {

        @Override
        public Object create() throws HeapException {
            // The clock is taken from the heap object named "Clock" and shared by the validator
            // and the handler, so expiry checks and the issued timestamps use the same time
            // source.
            Clock clock = heap.get("Clock", Clock.class);

            IdentityAssertionPluginTechPreview identityAssertionPlugin =
                    config.get(CONFIG_IDENTITY_ASSERTION_PLUGIN)
                          .as(requiredHeapObject(heap, IdentityAssertionPluginTechPreview.class));

            // Both identifiers are required, and each is evaluated against heap properties before
            // use. The expire setting falls back to 30 seconds.
            Builder builder = new Builder(identityAssertionPlugin, jwtFactory(), jwtValidator(clock),
                                          clock)
                    .peerIdentifier(config.get(CONFIG_PEER_IDENTIFIER)
                                          .as(evaluatedWithHeapProperties()).required().asString())
                    .expire(config.get(CONFIG_EXPIRE_DURATION).as(evaluatedWithHeapProperties())
                                  .defaultTo(EXPIRE_DURATION_DEFAULT).as(javaDuration()))
                    .selfIdentifier(config.get(CONFIG_SELF_IDENTIFIER).as(evaluatedWithHeapProperties())
                                          .required().asString());
            // The heap object is the chain, not the bare handler: the plugin's filter sees each
            // request first and can change it before the JWT is read.
            return Handlers.chainOf(builder.build(), identityAssertionPlugin.preProcessingFilter());
        }

        private JwsSignatureVerifier signatureVerifier(final SecretsProvider secretsProvider,
                                                       final Purpose<VerificationKey> purpose) {
            return new JwsSignatureVerifier(new SigningManager(secretsProvider), purpose);
        }

        private JwtFactory jwtFactory() throws HeapException {
            // Creation fails unless "signature" exists and contains an "encryption" block. For
            // example, a signature-only configuration throws HeapException.
            if (config.isDefined(CONFIG_SIGNATURE)
                && config.get(CONFIG_SIGNATURE).isDefined(CONFIG_ENCRYPTION_BLOCK)) {
                return config.as(JwtFactoryConfigUtils.jwtFactory(heap));
            }
            throw new HeapException("Signing and encryption configuration is required.");
        }

        private JwtValidator jwtValidator(Clock clock) throws HeapException {
            // One secrets provider serves both the signature check and the optional decryption.
            SecretsProvider secretsProvider = config.get(CONFIG_SECRETS_PROVIDER)
                                                    .required()
                                                    .as(secretsProvider(heap));
            final JwtConstraint verificationConstraint =
                    hasValidSignature(signatureVerifier(secretsProvider,
                                                        config.get(CONFIG_VERIFICATION_SECRET_ID)
                                                              .required()
                                                              .as(evaluatedWithHeapProperties())
                                                              .as(purposeOf(VerificationKey.class))));

            // An absent decryptionSecretId gives an empty Optional, and then only the signature is
            // checked.
            final Optional<JwtConstraint> decryptionConstraint = config.get(CONFIG_DECRYPTION_SECRET_ID)
                                                                       .as(evaluatedWithHeapProperties())
                                                                       .as(optionalOf(purposeOf(DataDecryptionKey.class)))
                                                                       .map(rethrowFunction(purpose ->
                                                                               canBeDecrypted(secretsProvider,
                                                                                              purpose)));

            // With the default of zero, the exp check allows no clock difference between the peer
            // and this handler.
            final Duration skewAllowance = config.get(CONFIG_SKEW_ALLOWANCE)
                                                 .as(evaluatedWithHeapProperties())
                                                 .defaultTo("zero")
                                                 .as(javaDuration());

            final JwtValidator.Builder builder = JwtValidator.builder(clock).withSkewAllowance(skewAllowance);

            // Either the combined signature-and-encryption constraint or the signature-only one is
            // set. Then sub and referer must be present, exp must be in the future, and iss and
            // aud are compared with the report attributes under their own claim names.
            decryptionConstraint.map(jwtConstraint ->
                                    builder.jwt(hasValidSignatureAndEncryption(verificationConstraint,
                                                                               jwtConstraint)))
                                .orElseGet(() -> builder.jwt(verificationConstraint))
                                .claim(NONCE_CLAIM, isNotNull())
                                .claim(REDIRECT_CLAIM, isNotNull())
                                .claim(EXP.value(), instant(), isInTheFuture())
                                .claim(ISS.value(), JsonValue::asString, equalsAttributeUsingKey())
                                .claim(AUD.value(), JsonValue::asString, equalsAttributeUsingKey());
            return builder.build();
        }
    }
}
