package org.braledex.openig.assertion.handler;

import java.time.Clock;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.json.jose.common.JwtReconstruction;
import org.braledex.json.jose.exceptions.JwtRuntimeException;
import org.braledex.json.jose.jwe.EncryptedJwt;
import org.braledex.json.jose.jwe.EncryptionMethod;
import org.braledex.json.jose.jwe.JweAlgorithm;
import org.braledex.json.jose.jwe.JweHeader;
import org.braledex.json.jose.jwt.Jwt;
import org.braledex.json.jose.jwt.JwtClaimsSetKey;
import org.braledex.openig.assertion.IdentityRequestJwtContext;
import org.braledex.openig.tools.jwt.validation.Constraints;
import org.braledex.openig.tools.jwt.validation.JwtConstraint;
import org.braledex.openig.tools.jwt.validation.JwtValidator;
import org.braledex.openig.tools.jwt.validation.Result;
import org.braledex.openig.tools.jwt.validation.ValidatorConstraintContext;
import org.braledex.openig.tools.jwt.validation.Violation;
import org.braledex.openig.util.JsonValues;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.SecretsProvider;
import org.braledex.secrets.keys.DataDecryptionKey;
import org.braledex.services.context.Context;
import org.braledex.util.Strings;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;
import org.braledex.util.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides a mechanism to validate Identity Requests JWTs ensuring that they adhere to the following requirements:
 *
 * <ul>
 *     <li>JWT header: The {@code enc} header must be {@code A256GCM} and the {@code alg} header must be {@code DIR}:</li>
 *     <li>JWT claims:
 *          <ul>
 *              <li>{@code nonce} must not be null.</li>
 *              <li>{@code redirect} must not be null.</li>
 *              <li>{@code exp} must be set and in the future.</li>
 *              <li>{@code iss} must match that supplied upon initialisation.</li>
 *              <li>{@code aud} must match that supplied upon initialisation.</li>
 *              <li>{@code data} is optional, but if present must be a map.</li>
 *              <li>{@code version} must be a string.</li>
 *          </ul>
 *     </li>
 * </ul>
 *
 * <p>
 * Should the supplied Identity Request fail to adhere to any of the above constraints a {@link Promise} containing
 * an {@link IllegalStateException} is returned.
 * <p>
 * Should the supplied Identity Request pass validation this filter wraps this {@link Context} in a
 * {@link IdentityRequestJwtContext} then passes it to the next {@link Handler}.
 */
class IdentityRequestJwtValidationFilter implements Filter {
    private static final Logger logger = LoggerFactory.getLogger(IdentityRequestJwtValidationFilter.class);

    /**
     * Name of the query parameter carrying the Identity Request JWT; only its first value is read,
     * so repeated parameters beyond the first are ignored.
     */
    private static final String IDENTITY_REQUEST_JWT_PARAMETER = "jwt";
    /**
     * One decoder instance is shared by every filter instance and every request.
     */
    private static final JwtReconstruction IDENTITY_REQUEST_JWT_DECODER = new JwtReconstruction();
    private final JwtValidator jwtValidator;

    IdentityRequestJwtValidationFilter(final SecretsProvider secretsProvider,
                                       final Purpose<DataDecryptionKey> purpose,
                                       final String selfIdentifier,
                                       final String peerIdentifier,
                                       final Duration skewAllowance,
                                       final Clock clock) {
        // Every argument is required, so a missing one fails here with a NullPointerException
        // rather than at request time. The skew allowance is handed to the validator, so
        // time-based checks such as exp tolerate that much clock drift. iss must equal the peer
        // identifier and aud must equal our own identifier, so the peer and self values must not
        // be swapped.
        jwtValidator = JwtValidator.builder(Objects.requireNonNull(clock))
                .withSkewAllowance(Objects.requireNonNull(skewAllowance).toJavaDuration())
                // Constraint: JWT is encrypted.
                .jwt(Constraints.canBeDecrypted(Objects.requireNonNull(secretsProvider),
                        Objects.requireNonNull(purpose)))

                /* JWT Header constraints.*/
                // Constraint: JWT header algorithm and encryption method is correct.
                .jwt(new RequestJwtJweHeaderConstraint())

                /* JWT Claim requirements. */
                // Requirement: nonce must not be null.
                .claim("nonce", Constraints.isNotNull())
                // Requirement: redirect must not be null.
                .claim("redirect", Constraints.isNotNull())
                // Requirement: the request must expire at some point in the future.
                .claim(JwtClaimsSetKey.EXP.value(), JsonValues.instant(), Constraints.isInTheFuture())
                // Requirement: version must be a string.
                .claim("version", Constraints.isExpectedType(String.class))

                /* Asserted JWT constraints. */
                // Constraint: the request must have been issued by the peer.
                .claims(JwtClaimsSetKey.ISS.value(), Constraints.isEqualTo(Objects.requireNonNull(peerIdentifier)))
                // Constraint: the request must have been created for us.
                .claims(JwtClaimsSetKey.AUD.value(), Constraints.isEqualTo(Objects.requireNonNull(selfIdentifier)))

                /* Optional constraints. */
                // Optional Requirement: data, if present, must be a map.
                .optionalClaim("data", Constraints.isExpectedType(Map.class))

                .build();
    }

    @Override
    public Promise<Response, NeverThrowsException> filter(final Context context,
                                                          final Request request,
                                                          final Handler next) {
        // Obtain and validate Identity Request JWT
        final String identityJwt = request.getQueryParams().getFirst(IDENTITY_REQUEST_JWT_PARAMETER);
        // A missing or empty parameter throws straight out of filter() instead of producing a
        // failed promise, so callers see the exception synchronously.
        if (Strings.isNullOrEmpty(identityJwt)) {
            throw new IllegalStateException("No Identity Request JWT found in parameter:" + IDENTITY_REQUEST_JWT_PARAMETER);
        }

        // Validate the Identity Request JWT then forward the request to the supplied handler if it passes.
        return validate(identityJwt)
                .thenAsync(jwt -> next.handle(new IdentityRequestJwtContext(context, jwt), request));
    }

    /**
     * Validates the Identity Request JWT supplied.
     *
     * @param identityJwt
     *         The raw JWT included within the Identity Request.
     * @return The Identity Request JWT, but only if the validation succeeds.
     */
    private Promise<EncryptedJwt, NeverThrowsException> validate(final String identityJwt) {
        // Decodes the token as a JWE and runs every configured constraint against it. Every
        // failure ends as a failed promise rather than being thrown to the caller.
        final EncryptedJwt decodedJwt;
        try {
            // decode the JWT
            decodedJwt = IDENTITY_REQUEST_JWT_DECODER.reconstructJwt(identityJwt, EncryptedJwt.class);
        } catch (final JwtRuntimeException e) {
            // A token that cannot be reconstructed as an EncryptedJwt never reaches the validator.
            return Promises.newRuntimeExceptionPromise(e);
        }

        // The next handler only runs when the report has no violations. It receives the same
        // EncryptedJwt instance that was validated.
        return jwtValidator.report(decodedJwt).then(report -> {
            if (report.isValid()) {
                logger.trace("The Identity Request JWT was valid");
                return decodedJwt;
            } else {
                // All violations are reported together, one description per line, so a single
                // rejection shows every rule the token broke.
                final String message =
                        "The Identity Request JWT was invalid due to the following violation(s):\n"
                                + report.getViolations().stream()
                                        .map(Violation::description)
                                        .collect(Collectors.joining(System.lineSeparator()));
                throw new IllegalStateException(message);
            }
        }, e -> {
            // An error raised while building the report is rewrapped, keeping the original as its
            // cause.
            throw new IllegalStateException("There was an issue during JWT validation", e);
        });
    }

    /**
     * The Identity Request JWT header must state that it was encrypted using {@code A256GCM} and {@code DIR} for
     * the encryption method and algorithm respectively. This constraint enforces these rules.
     */
    private static final class RequestJwtJweHeaderConstraint implements JwtConstraint {
        /**
         * Both checks must hold: alg must be DIR and enc must be A256GCM, so a token that
         * satisfies only one is still rejected. A JWT that is not encrypted gets its own violation
         * message, so the two cases can be told apart in the joined report.
         */
        @Override
        public Promise<Result, NeverThrowsException> apply(final ValidatorConstraintContext constraintContext) {
            final Jwt jwt = constraintContext.getJwt();
            if (jwt instanceof EncryptedJwt) {
                final EncryptedJwt encryptedJwt = (EncryptedJwt) jwt;
                final JweHeader jweHeader = encryptedJwt.getHeader();
                if (JweAlgorithm.DIRECT.equals(jweHeader.getAlgorithm())
                        && EncryptionMethod.A256GCM.equals(jweHeader.getEncryptionMethod())) {
                    return Result.success().asPromise();
                } else {
                    return Result.failure(new Violation("Incorrect JWT encryption algorithm or method used"))
                                 .asPromise();

                }
            } else {
                return Result.failure(new Violation("Expected JWT to be encrypted")).asPromise();
            }
        }
    }
}
