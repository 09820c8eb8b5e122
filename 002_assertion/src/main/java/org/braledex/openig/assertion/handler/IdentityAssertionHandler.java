/*
 * Answers an encrypted identity request by running a pluggable assertion step, then redirecting
 * the caller back with an encrypted assertion JWT. The constructor chains the request JWT
 * validation filter and the plugin's wrapped pre-processing filter, listed in that order, in front
 * of a handler that calls the plugin. The wrapped filter and the plugin handler both read
 * IdentityRequestJwtContext from the context, so it must already be present when they run. Success
 * and failure both end in redirectWithAssertion, which encrypts claims built on defaultClaims and
 * appends them to the request's redirect URI. The nested Heaplet builds all of this from
 * configuration.
 */
package org.braledex.openig.assertion.handler;

import java.net.URI;
import java.time.Clock;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.http.handler.Handlers;
import org.braledex.http.protocol.Form;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.util.Uris;
import org.braledex.json.JsonValueFunctions;
import org.braledex.json.jose.jwe.EncryptionMethod;
import org.braledex.json.jose.jwe.JweAlgorithm;
import org.braledex.json.jose.jwt.JwtClaimsSetKey;
import org.braledex.openig.assertion.IdentityAssertionClaims;
import org.braledex.openig.assertion.IdentityRequestJwtContext;
import org.braledex.openig.assertion.plugin.IdentityAssertionPlugin;
import org.braledex.openig.heap.GenericHeaplet;
import org.braledex.openig.heap.HeapException;
import org.braledex.openig.http.protocol.ResponseUtils;
import org.braledex.openig.model.type.service.TypeInfo;
import org.braledex.openig.secrets.SecretsProviderHeaplet;
import org.braledex.openig.tools.jwt.factory.EncryptedJwtFactory;
import org.braledex.openig.util.JsonValues;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.SecretReference;
import org.braledex.secrets.SecretsProvider;
import org.braledex.secrets.keys.DataDecryptionKey;
import org.braledex.secrets.keys.DataEncryptionKey;
import org.braledex.services.context.Context;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link Handler} that implements identity assertion, based on an
 * {@link IdentityAssertionPlugin}.
 */
public final class IdentityAssertionHandler implements Handler {

    private static final Logger logger = LoggerFactory.getLogger(IdentityAssertionHandler.class);

    /**
     * Query parameter name under which the compact encrypted assertion JWT is appended to the
     * redirect URI.
     */
    private static final String ASSERTION_JWT_PARAMETER = "jwt";
    /**
     * Claim names in the outgoing assertion: identity holds the plugin's extra claims, error holds
     * the failure message, and principal holds the asserted name for V1 requests.
     */
    private static final String IDENTITY_CLAIMS = "identity";
    private static final String ERROR_CLAIM = "error";
    private static final String PRINCIPAL_CLAIM = "principal";
    /**
     * Each assertion takes its iat and exp from this clock, which the Heaplet takes from the heap.
     */
    private final Clock clock;
    /**
     * Key reference used every time an outgoing assertion JWT is encrypted.
     */
    private final SecretReference<DataEncryptionKey> encryptionReference;
    /**
     * The complete chain built in the constructor; handle only delegates to it.
     */
    private final Handler handler;
    /**
     * Written as aud of every assertion, while selfIdentifier is written as iss.
     */
    private final String peerIdentifier;
    private final String selfIdentifier;

    /**
     * Lifetime added to the issue time to give exp.
     */
    private final Duration expiry;

    /**
     * Package-private and built by Heaplet.create. Every argument is null-checked, so a missing
     * piece fails at construction rather than on the first request.
     */
    IdentityAssertionHandler(final Filter identityRequestJwtValidationFilter,
                             final IdentityAssertionPlugin plugin,
                             SecretReference<DataEncryptionKey> encryptionReference,
                             final String selfIdentifier,
                             final String peerIdentifier,
                             final Duration expiry,
                             Clock clock) {
        this.clock = Objects.requireNonNull(clock);
        this.encryptionReference = Objects.requireNonNull(encryptionReference);
        this.expiry = Objects.requireNonNull(expiry);
        this.peerIdentifier = Objects.requireNonNull(peerIdentifier);
        this.selfIdentifier = Objects.requireNonNull(selfIdentifier);
        // Chain that ends in the plugin handler, with the validation filter listed ahead of the
        // wrapped pre-processing filter.
        this.handler = Handlers.chainOf(pluginHandler(Objects.requireNonNull(plugin)),
                                        Objects.requireNonNull(identityRequestJwtValidationFilter),
                                        Objects.requireNonNull(wrap(plugin.preProcessingFilter())));
    }

    /**
     * Wraps the plugin's pre-processing filter so that a runtime failure becomes an error
     * assertion redirect. This covers failures thrown at once and failures carried by the filter's
     * promise.
     */
    private Filter wrap(Filter preProcessingFilter) {
        return (context, request, next) -> {
            // Read before the filter runs, so the error path has the nonce and redirect URI even
            // when the filter fails.
            final IdentityRequestJwtContext jwtContext = context.asContext(IdentityRequestJwtContext.class);
            // The try catches exceptions thrown synchronously by filter().
            // thenCatchRuntimeExceptionAsync catches those that fail the returned promise.
            try {
                return preProcessingFilter.filter(context, request, next)
                                          .thenCatchRuntimeExceptionAsync(ex ->
                                                                                  logErrorAndCreateAssertionError(jwtContext, ex));
            } catch (RuntimeException e) {
                return logErrorAndCreateAssertionError(jwtContext, e);
            }
        };
    }

    /**
     * Last element of the chain. It asks the plugin for claims and turns the outcome into a
     * redirect carrying either an identity assertion or an error assertion.
     */
    private Handler pluginHandler(final IdentityAssertionPlugin plugin) {
        return (context, request) -> {
            final IdentityRequestJwtContext jwtContext = context.asContext(IdentityRequestJwtContext.class);
            try {
                // There are three outcomes. Claims become a full claims set with the request's
                // nonce and version. A plugin exception and a runtime exception both become an
                // error assertion.
                return plugin.process(context, request)
                             .thenAsync(claims -> redirectWithAssertion(jwtContext.redirect(),
                                                                        claimsSet(jwtContext.nonce(),
                                                                                  jwtContext.version(),
                                                                                  claims)),
                                        pluginException -> logErrorAndCreateAssertionError(jwtContext,
                                                                                           pluginException),
                                        runtimeException -> logErrorAndCreateAssertionError(jwtContext,
                                                                                            runtimeException));
            } catch (RuntimeException e) {
                // Catches exceptions thrown by process itself before it returns any promise.
                return logErrorAndCreateAssertionError(jwtContext, e);
            }
        };
    }

    /**
     * Shared error path: it logs the exception, then redirects to the request's redirect URI with
     * a JWT holding the default claims plus error.
     */
    private Promise<Response, NeverThrowsException> logErrorAndCreateAssertionError(
            final IdentityRequestJwtContext jwtContext,
            final Exception e) {
        logger.error("There was an issue during preProcessing or with the plugin", e);
        // The error claim is e.getMessage(), which can be null; HashMap accepts a null value.
        return redirectWithAssertion(jwtContext.redirect(),
                                     errorClaimsSet(jwtContext.nonce(), e.getMessage()));
    }

    @Override
    public Promise<Response, NeverThrowsException> handle(final Context context,
                                                          final Request request) {
        return this.handler.handle(context, request);
    }

    /**
     * Encrypts the claims with direct key use and AES-256-GCM, and a new factory is built on every
     * call. On success the compact JWT is added as the jwt query parameter to the given URI, and
     * that URI becomes the redirect location.
     */
    private Promise<Response, NeverThrowsException> redirectWithAssertion(final URI redirect,
                                                                          final Map<String, Object> claimsSet) {
        return new EncryptedJwtFactory(JweAlgorithm.DIRECT,
                                       EncryptionMethod.A256GCM,
                                       encryptionReference).create(claimsSet)
                .then(jwt -> {
                          final Form queryParams = new Form();
                          queryParams.putSingle(ASSERTION_JWT_PARAMETER, jwt.build());
                          return ResponseUtils.newRedirect(Uris.appendQuery(redirect, queryParams).toString());
                      },
                      noSuchSecret -> {
                          // If the encryption secret cannot be found, this throws
                          // IllegalStateException wrapping the lookup failure and builds no
                          // redirect.
                          throw new IllegalStateException("Failed to create the redirection with an assertion JWT",
                                                          noSuchSecret);
                      });
    }

    /**
     * Success claims are the default claims, plus principal for V1, plus the plugin's additional
     * claims under identity.
     */
    private Map<String, Object> claimsSet(String nonce, IdentityRequestJwtContext.Version version,
                                          IdentityAssertionClaims claims) {
        final Map<String, Object> claimsSet = defaultClaims(nonce);
        // V1 is the only Version constant, so every parsed request currently receives a principal
        // claim. A new constant would skip it unless handled here.
        if (IdentityRequestJwtContext.Version.V1.equals(version)) {
            claimsSet.put(PRINCIPAL_CLAIM, claims.principal());
        }
        // Always written, even when the map is empty; the IdentityAssertionClaims constructor
        // rejects a null map.
        claimsSet.put(IDENTITY_CLAIMS, claims.claims());
        return claimsSet;
    }

    private Map<String, Object> errorClaimsSet(String nonce, String errorMessage) {
        final Map<String, Object> claimsSet = defaultClaims(nonce);
        claimsSet.put(ERROR_CLAIM, errorMessage);
        return claimsSet;
    }

    /**
     * Claims common to success and error assertions: the nonce echoed from the request, iss set to
     * selfIdentifier, aud set to peerIdentifier, and iat and exp in epoch seconds.
     */
    private Map<String, Object> defaultClaims(String nonce) {
        final Map<String, Object> claimsSet = new HashMap<>();
        // A single clock reading feeds both iat and exp, so the two stay consistent.
        final Instant now = this.clock.instant();
        claimsSet.put(IdentityRequestJwtContext.NONCE_CLAIM, nonce);
        claimsSet.put(JwtClaimsSetKey.ISS.value(), selfIdentifier);
        claimsSet.put(JwtClaimsSetKey.AUD.value(), peerIdentifier);
        claimsSet.put(JwtClaimsSetKey.IAT.value(), now.getEpochSecond());
        // exp is iat plus expiry in whole seconds. For example, an instant of 1000 s with the
        // default 30 seconds gives iat 1000 and exp 1030.
        claimsSet.put(JwtClaimsSetKey.EXP.value(),
                      now.plusSeconds(this.expiry.to(TimeUnit.SECONDS)).getEpochSecond());
        return claimsSet;
    }

    /**
     * Creates and initializes {@link IdentityAssertionHandler} in a heap
     * environment.
     */
    @TypeInfo(IdentityAssertionHandlerTypeProvider.class)
    public static class Heaplet extends GenericHeaplet {

        /**
         * These key names are repeated as literals in IdentityAssertionHandlerTypeProvider, and
         * the defaults below match its defaults, so change both together.
         */
        static final String CONFIG_ENCRYPTION_SECRET_ID = "encryptionSecretId";
        static final String CONFIG_EXPIRY_DURATION = "expiry";
        static final String CONFIG_IDENTITY_ASSERTION_PLUGIN = "identityAssertionPlugin";
        static final String CONFIG_PEER_IDENTIFIER = "peerIdentifier";
        static final String CONFIG_SELF_IDENTIFIER = "selfIdentifier";
        static final String CONFIG_SKEW_ALLOWANCE = "skewAllowance";
        static final String CONFIG_SECRETS_PROVIDER = "secretsProvider";
        static final String EXPIRY_DURATION_DEFAULT = "30 seconds";
        static final String SKEW_ALLOWANCE_DEFAULT = "zero";

        /**
         * Reads configuration and builds the request validation filter and the encryption
         * reference from one secrets provider. It then wires them with the plugin into the
         * handler. A missing required key fails here, before any request is served.
         */
        @Override
        public Object create() throws HeapException {
            // The Clock heap object is shared by the validation filter and the handler.
            final Clock clock = heap.get("Clock", Clock.class);
            final SecretsProvider secretsProvider = config.get(CONFIG_SECRETS_PROVIDER)
                                                          .required()
                                                          .as(SecretsProviderHeaplet.secretsProvider(heap));
            // encryptionSecretId is read twice. Here it is a decryption purpose for incoming
            // request JWTs, and below it is an encryption reference for outgoing assertions, so
            // one secret id serves both directions.
            final Purpose<DataDecryptionKey> decryptionReference =
                    config.get(CONFIG_ENCRYPTION_SECRET_ID)
                          .as(evaluatedWithHeapProperties())
                          .required()
                          .as(JsonValues.purposeOf(DataDecryptionKey.class));
            final String selfIdentifier = config.get(CONFIG_SELF_IDENTIFIER).as(evaluatedWithHeapProperties())
                                                .required()
                                                .asString();
            final String peerIdentifier = config.get(CONFIG_PEER_IDENTIFIER).as(evaluatedWithHeapProperties())
                                                .required()
                                                .asString();
            // Defaults to zero. Only the validation filter uses this value.
            final Duration skewAllowance = config.get(CONFIG_SKEW_ALLOWANCE).as(evaluatedWithHeapProperties())
                                                 .defaultTo(SKEW_ALLOWANCE_DEFAULT)
                                                 .as(JsonValueFunctions.duration());
            final IdentityRequestJwtValidationFilter
                    identityRequestJwtValidationFilter = new IdentityRequestJwtValidationFilter(secretsProvider,
                                                                                                decryptionReference,
                                                                                                selfIdentifier,
                                                                                                peerIdentifier,
                                                                                                skewAllowance,
                                                                                                clock);
            // Must name a heap object that implements IdentityAssertionPlugin.
            final IdentityAssertionPlugin identityAssertionPlugin = config.get(CONFIG_IDENTITY_ASSERTION_PLUGIN)
                        .as(JsonValues.requiredHeapObject(heap, IdentityAssertionPlugin.class));
            final SecretReference<DataEncryptionKey> encryptionReference = config.get(CONFIG_ENCRYPTION_SECRET_ID)
                                                                                 .as(evaluatedWithHeapProperties())
                                                                                 .required()
                                                                                 .as(JsonValues
                                                                                             .secretReferenceOf(JsonValues
                                                                                                                        .purposeOf(
                                                                                                                                DataEncryptionKey.class),
                                                                                                                secretsProvider));
            // Defaults to 30 seconds when the key is absent.
            final Duration expiry = config.get(CONFIG_EXPIRY_DURATION)
                                          .as(evaluatedWithHeapProperties())
                                          .defaultTo(EXPIRY_DURATION_DEFAULT)
                                          .as(JsonValueFunctions.duration());
            return new IdentityAssertionHandler(identityRequestJwtValidationFilter,
                                                identityAssertionPlugin,
                                                encryptionReference,
                                                selfIdentifier,
                                                peerIdentifier,
                                                expiry,
                                                clock);
        }
    }

}
