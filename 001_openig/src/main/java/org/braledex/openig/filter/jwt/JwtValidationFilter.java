package org.braledex.openig.filter.jwt;

import java.time.Clock;
import java.time.Duration;
import java.time.temporal.TemporalAmount;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.json.jose.common.JwtReconstruction;
import org.braledex.json.jose.exceptions.JwtRuntimeException;
import org.braledex.json.jose.jws.SigningManager;
import org.braledex.json.jose.jwt.Jwt;
import org.braledex.openig.el.Bindings;
import org.braledex.openig.el.Expression;
import org.braledex.openig.handler.Handlers;
import org.braledex.openig.heap.GenericHeaplet;
import org.braledex.openig.heap.HeapException;
import org.braledex.openig.model.type.service.NoTypeInfo;
import org.braledex.openig.secrets.SecretsProviderHeaplet;
import org.braledex.openig.tools.jwt.validation.Constraints;
import org.braledex.openig.tools.jwt.validation.JwsSignatureVerifier;
import org.braledex.openig.tools.jwt.validation.JwtConstraint;
import org.braledex.openig.tools.jwt.validation.JwtValidator;
import org.braledex.openig.tools.jwt.validation.JwtValidatorResult;
import org.braledex.openig.tools.jwt.validation.Violation;
import org.braledex.openig.util.JsonValues;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.SecretsProvider;
import org.braledex.secrets.keys.DataDecryptionKey;
import org.braledex.secrets.keys.VerificationKey;
import org.braledex.services.context.Context;
import org.braledex.util.LambdaExceptionUtils;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@literal JwtValidationFilter} intercepts requests to validate a JWT.
 * The JWT to rely on is evaluated from the request.
 * <p>Usage example:</p>
 * <pre>
 * {@code
 * {
 *   "name": "JwtValidator",
 *   "type": "JwtValidationFilter",
 *   "config": {
 *     "jwt": "${request.headers['jwt'][0]}",
 *     "skewAllowance": "5 seconds",
 *     "verificationSecretId": "jwt.signature.verification.key",
 *     "decryptionSecretId": "jwt.decryption.encryption.key",
 *     "failureHandler": {
 *       "type": "StaticResponseHandler",
 *       "config": {
 *         "status": 403,
 *         "reason": "Forbidden"
 *       }
 *     },
 *     "customizer": {
 *       "type": "ScriptableJwtValidatorCustomizer",
 *       "config": {
 *         "type": "application/x-groovy",
 *         "globals": {
 *           "audience": "audience"
 *         },
 *         "source": ["builder.audienceMatches(audience)"]
 *       }
 *     }
 *   }
 * }
 * }
 * </pre>
 * <p>If the JWT is missing, cannot be reconstructed or is rejected, the failure handler is invoked with a
 * {@link JwtValidationErrorContext} holding the raw JWT (if any) and the violations.</p>
 *
 * <p>Here is a failure handler definition to present an Oauth2 error message to the client who have sent the request containing
 * the invalid JWT.</p>
 * <pre>
 *     {
 *       "type": "StaticResponseHandler",
 *       "config": {
 *         "status": 401,
 *         "reason": "Unauthorized",
 *         "headers": {
 *           "Cache-Control": [
 *             "no-store"
 *           ],
 *           "Pragma": [
 *             "no-cache"
 *           ],
 *           "content-type": [
 *             "application/json"
 *           ],
 *           "www-authenticate": [
 *             "Bearer error=\"invalid_token\""
 *           ]
 *         },
 *         "entity": {
 *           "error": "invalid_token"
 *         }
 *       }
 *     }
 * </pre>
 */
public class JwtValidationFilter implements Filter {

    private final static Logger logger = LoggerFactory.getLogger(JwtValidationFilter.class);

    /** Source of the JWT to validate. */
    private final Expression<String> jwtResolver;

    /** This handler is invoked to report failures. */
    private final Handler failureHandler;

    /** Custom validation engine. */
    private final JwtValidator validator;

    /**
     * All three collaborators are required.
     */
    public JwtValidationFilter(Expression<String> jwtResolver,
                               JwtValidator validator,
                               Handler failureHandler) {
        this.jwtResolver = Objects.requireNonNull(jwtResolver);
        this.validator = Objects.requireNonNull(validator);
        this.failureHandler = Objects.requireNonNull(failureHandler);
    }

    @Override
    public Promise<Response, NeverThrowsException> filter(Context context, Request request, Handler next) {
        // Evaluated asynchronously against the current context and request for every request.
        return jwtResolver.evalAsync(Bindings.bindings(context, request))
                .thenAsync(jwt -> {
                    // A missing JWT goes straight to the failure handler with a single violation;
                    // next is not called.
                    if (jwt == null) {
                        logger.trace("The JWT expression is evaluated to null");
                        Context newContext = new JwtValidationErrorContext(context,
                                null,
                                List.of(new Violation("No JWT found")));
                        return failureHandler.handle(newContext, request);
                    }

                    Jwt reconstructedJwt;
                    try {
                        // Only JwtRuntimeException is turned into a violation; its message becomes
                        // the violation text.
                        reconstructedJwt = new JwtReconstruction().reconstructJwt(jwt, Jwt.class);
                    } catch (JwtRuntimeException e) {
                        JwtValidationErrorContext newContext =
                                new JwtValidationErrorContext(context, jwt, List.of(new Violation(e.getMessage())));
                        return failureHandler.handle(newContext, request);
                    }

                    // Validation is asynchronous; the outcome decides between next and the failure
                    // handler.
                    return validator.report(reconstructedJwt)
                            .thenAsync(result -> handleReport(context,
                                    request,
                                    next,
                                    jwt,
                                    reconstructedJwt,
                                    result));
                });
    }

    private Promise<Response, NeverThrowsException> handleReport(Context context,
                                                                 Request request,
                                                                 Handler next,
                                                                 String evaluatedJwt,
                                                                 Jwt reconstructedJwt,
                                                                 JwtValidatorResult report) {
        // Only a valid report reaches next, with a context exposing both the raw string and the
        // reconstructed JWT.
        if (report.isValid()) {
            return next.handle(new JwtValidationContext(context, evaluatedJwt, reconstructedJwt), request);
        }
        logger.error("The JWT cannot be validated: one or more constraints are failing");

        // All violations from the report are passed on unchanged to the failure handler.
        List<Violation> violations = report.getViolations();
        return failureHandler.handle(new JwtValidationErrorContext(context,
                        evaluatedJwt,
                        violations),
                request);
    }

    /**
     * Creates and initializes a JWT validation filter in a heap environment.
     */
    @NoTypeInfo
    public static class Heaplet extends GenericHeaplet {

        /**
         * Resolved at most once per heaplet and shared by the signature and decryption
         * constraints.
         */
        private SecretsProvider secretsProvider;

        @Override
        public Object create() throws HeapException {
            // early fail strategy even before creating the filter
            Expression<String> jwt = jwtExpression();
            // When absent, "zero" means no clock skew is tolerated on time-based claims.
            Duration skewAllowance = config.get("skewAllowance")
                    .as(evaluatedWithHeapProperties())
                    .defaultTo("zero")
                    .as(JsonValues.javaDuration());

            // may be relying on a mock in our unit tests to fix the current timestamp during the test
            Clock clock = heap.get("Clock", Clock.class);

            // verification
            JwtConstraint signatureConstraint = config.get("verificationSecretId")
                    .as(evaluatedWithHeapProperties())
                    .as(JsonValues.optionalOf(JsonValues.purposeOf(VerificationKey.class)))
                    .map(LambdaExceptionUtils.rethrowFunction(this::signatureVerifier))
                    .map(Constraints::hasValidSignature)
                    .orElse(null);

            // decryption
            JwtConstraint decryptionConstraint = config.get("decryptionSecretId")
                    .as(evaluatedWithHeapProperties())
                    .as(JsonValues.optionalOf(JsonValues.purposeOf(DataDecryptionKey.class)))
                    .map(LambdaExceptionUtils.rethrowFunction(
                            decryptionPurpose -> Constraints.canBeDecrypted(requireSecretsProvider(), decryptionPurpose)))
                    .orElse(null);
            // When absent, requests that fail validation get Handlers.FORBIDDEN.
            Handler failureHandler = config.get("failureHandler")
                    .as(JsonValues.optional())
                    .map(LambdaExceptionUtils.rethrowFunction(
                            heapObject -> heapObject.as(JsonValues.requiredHeapObject(heap, Handler.class))))
                    .orElse(Handlers.FORBIDDEN);

            // Sensible defaults have been computed, create the validator
            JwtValidator.Builder jwtValidatorBuilder = jwtValidatorBuilder(clock,
                    skewAllowance,
                    signatureConstraint,
                    decryptionConstraint);
            // apply custom logic
            jwtValidatorCustomizer().ifPresent(customizer -> customizer.enrich(jwtValidatorBuilder));

            // The customizer has already run against the builder, so its changes are part of the
            // built validator.
            return new JwtValidationFilter(jwt, jwtValidatorBuilder.build(), failureHandler);
        }

        /**
         * Expression that returns the JWT contained into the request.
         */
        protected Expression<String> jwtExpression() {
            // Required; read as an expression, so it is resolved per request rather than at
            // startup.
            return config.get("jwt")
                    .required()
                    .as(expression(String.class));
        }

        /**
         * The customizer is optional; when present it must resolve to a JwtValidatorCustomizer
         * heap object.
         */
        protected Optional<JwtValidatorCustomizer> jwtValidatorCustomizer() throws HeapException {
            return config.get("customizer")
                    .as(JsonValues.optional())
                    .map(LambdaExceptionUtils.rethrowFunction(
                            value -> value.as(JsonValues.requiredHeapObject(heap, JwtValidatorCustomizer.class))));
        }

        /**
         * Create a new {@link JwsSignatureVerifier} to apply on the {@code jwt}.
         *
         * @param purpose JWT signature verification key id
         *
         * @return a {@link JwsSignatureVerifier}
         *
         * @throws HeapException when no secrets provider will be found
         */
        private JwsSignatureVerifier signatureVerifier(Purpose<VerificationKey> purpose) throws HeapException {
            // Needs secretsProvider; a missing one fails heap creation here.
            return new JwsSignatureVerifier(new SigningManager(requireSecretsProvider()), purpose);
        }

        /**
         * Provides the secrets provider referenced by the required {@code secretsProvider} setting. Lookup done in a
         * lazy mode: the resulting secrets provider is cached.
         *
         * @return the configured secrets provider
         *
         * @throws HeapException if no secrets provider could be resolved
         */
        private SecretsProvider requireSecretsProvider() throws HeapException {
            // secretsProvider is only required once a verification or decryption secret id is
            // configured.
            if (secretsProvider == null) {
                secretsProvider = config.get("secretsProvider")
                        .required()
                        .as(SecretsProviderHeaplet.secretsProvider(heap));
            }
            return secretsProvider;
        }

        private JwtValidator.Builder jwtValidatorBuilder(Clock clock,
                                                         TemporalAmount skewAllowance,
                                                         JwtConstraint signatureConstraint,
                                                         JwtConstraint decryptionConstraint) {
            // The skew allowance applies to the time checks of every JWT, whatever the signature
            // and decryption setup.
            JwtValidator.Builder builder = JwtValidator.builder(clock)
                    .withSkewAllowance(skewAllowance);

            // are we expecting a signed JWT, or an encrypted one, or a bit of both ?
            if (signatureConstraint != null && decryptionConstraint != null) {
                // With both secret ids, a JWT must satisfy the combined signature-and-encryption
                // constraint.
                builder.jwt(Constraints.hasValidSignatureAndEncryption(signatureConstraint, decryptionConstraint));
            } else if (signatureConstraint != null) {
                builder.jwt(signatureConstraint);
            } else if (decryptionConstraint != null) {
                builder.jwt(decryptionConstraint);
            }
            // by default, accept everything...even plain JWT
            return builder;
        }
    }
}
