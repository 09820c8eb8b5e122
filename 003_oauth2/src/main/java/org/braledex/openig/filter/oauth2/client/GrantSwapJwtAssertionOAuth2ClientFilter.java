/*
 * Turns an incoming POST into an OAuth 2.0 token request that carries a JWT assertion under the
 * jwt-bearer grant type, and hands only that new request downstream. filter rejects any non-POST
 * method through the failure handler. Otherwise it evaluates the assertion template against
 * bindings of the context and request, has the JwtFactory build the JWT, resolves the scopes, and
 * builds a form-encoded request aimed at the incoming URI. Every OAuth2ErrorException raised along
 * that chain reaches the failure handler wrapped in an OAuth2FailureContext. The Heaplet turns
 * configuration into the filter, and JwtAssertionTemplate evaluates the claims for each request
 * and stamps an expiry from a Clock.
 */
package org.braledex.openig.filter.oauth2.client;

import static java.util.Objects.requireNonNull;
import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;
import static org.braledex.openig.filter.oauth2.OAuth2FailureContext.oauth2FailureContext;
import static org.braledex.openig.filter.oauth2.client.OAuth2Utils.throwOAuth2Error;
import static org.braledex.openig.handler.Handlers.BAD_REQUEST;
import static org.braledex.openig.util.JsonValues.mapOf;
import static org.braledex.openig.util.JsonValues.optional;
import static org.braledex.openig.util.JsonValues.positiveLimitedDuration;
import static org.braledex.openig.util.JsonValues.requiredHeapObject;
import static org.braledex.util.LambdaExceptionUtils.rethrowFunction;

import java.net.URI;
import java.time.Clock;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.http.oauth2.ResourceAccess;
import org.braledex.http.protocol.Form;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.json.JsonValue;
import org.braledex.json.jose.builders.JwtClaimsSetBuilder;
import org.braledex.json.jose.jwt.Jwt;
import org.braledex.json.jose.jwt.JwtClaimsSet;
import org.braledex.json.jose.jwt.JwtClaimsSetKey;
import org.braledex.openig.el.Bindings;
import org.braledex.openig.el.Expression;
import org.braledex.openig.el.Expressions;
import org.braledex.openig.filter.oauth2.OAuth2FailureContext;
import org.braledex.openig.filter.oauth2.ResourceAccessConfigSupport;
import org.braledex.openig.heap.GenericHeaplet;
import org.braledex.openig.heap.HeapException;
import org.braledex.openig.model.type.service.NoTypeInfo;
import org.braledex.openig.tools.jwt.factory.JwtFactory;
import org.braledex.openig.util.JwtFactoryConfigUtils;
import org.braledex.services.context.Context;
import org.braledex.util.AsyncFunction;
import org.braledex.util.Strings;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;
import org.braledex.util.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-Side OAuth2.0 Filter that replaces the incoming request with a token request using a JWT assertion
 * as authorization grant. The JWT is built from the configured assertion template, created by the configured
 * {@link JwtFactory} and posted to the incoming request URI with the JWT bearer grant type.
 * <ul>
 * <li>{@code clientId}: client identifier added to the token request. This field is optional.</li>
 * <li>{@code failureHandler}: handler which offers the ability to handle any failures during the grant swaps.
 * This field is optional.</li>
 * <li>{@code scopes}: the scope(s) requested with the JWT assertion</li>
 * <li>{@code assertion}: object containing the following JWTs assertion fields:
 *  <ul>
 *   <li>{@code issuer}: string containing the assertion issuer (required)</li>
 *   <li>{@code audience}: string containing the assertion audience (required)</li>
 *   <li>{@code subject}: string containing the assertion subject (required)</li>
 *   <li>{@code expiryTime}: duration after which the assertion expires (required)</li>
 *   <li>{@code otherClaims}: object containing the assertion other claims (optional)</li>
 *  </ul>
 * </li>
 * </ul>
 */
public class GrantSwapJwtAssertionOAuth2ClientFilter implements Filter {

    private static final Logger logger =
            LoggerFactory.getLogger(GrantSwapJwtAssertionOAuth2ClientFilter.class);

    /**
     * Two-minute duration handed to positiveLimitedDuration when the required expiryTime setting
     * is read.
     */
    static final Duration DEFAULT_JWT_EXPIRY_DURATION = Duration.duration(2, TimeUnit.MINUTES);

    /**
     * Sent as grant_type in every token request this filter builds.
     */
    static final String URN_TOKEN_JWT_BEARER_GRANT_TYPE = "urn:ietf:params:oauth:grant-type:jwt-bearer";

    private static final String ASSERTION = "assertion";

    private static final String CLIENT_ID = "client_id";

    private static final String GRANT_TYPE = "grant_type";

    private static final String SCOPE = "scope";

    /**
     * May be null or empty, in which case client_id is left out of the token request form.
     */
    private final String clientId;

    /**
     * Supplies the scopes for each request; an empty set means no scope parameter is sent.
     */
    private final ResourceAccess scopesAccess;

    private final JwtAssertionTemplate jwtAssertionTemplate;

    /**
     * Builds the JWT from the evaluated claims map; any failure it reports becomes an OAuth2
     * error.
     */
    final JwtFactory jwtFactory;

    /**
     * Never null; receives the original request with an OAuth2FailureContext added to the context.
     */
    private final Handler failureHandler;

    /**
     * Client-Side OAuth2.0 Filter offering a grant type swap.
     *
     * @param clientId the clientId
     * @param resourceAccess the resource access to scopes
     * @param jwtAssertionTemplate the template assertion for jwt grant swap
     * @param jwtFactory the jwtFactory to use for the jwt assertion swap
     * @param failureHandler handler to handle failures in the grant swap
     */
    GrantSwapJwtAssertionOAuth2ClientFilter(String clientId, ResourceAccess resourceAccess,
                                            JwtAssertionTemplate jwtAssertionTemplate, JwtFactory jwtFactory,
                                            Handler failureHandler) {
        // clientId is the only argument not null-checked, because it is optional.
        this.clientId = clientId;
        this.scopesAccess = requireNonNull(resourceAccess);
        this.jwtAssertionTemplate = requireNonNull(jwtAssertionTemplate);
        this.jwtFactory = requireNonNull(jwtFactory);
        this.failureHandler = requireNonNull(failureHandler);
    }

    /**
     * The original request is never forwarded: next sees only the built token request, which is
     * closed once next's promise completes, whether it succeeds or fails. Failures from any stage
     * are turned into a response by fail, so the returned promise never fails.
     */
    @Override
    public Promise<Response, NeverThrowsException> filter(Context context, Request request, Handler next) {
        // Only POST requests are accepted
        if (!"POST".equals(request.getMethod())) {
            // A non-POST request stops here, before any expression is evaluated, and next is never
            // called.
            OAuth2ErrorException oauth2Exception = new OAuth2ErrorException("invalid_request",
                    "Invalid request method");
            return failureHandler.handle(oauth2FailureContext(context, oauth2Exception), request);
        }

        // Built once so that the template's issuer, audience, subject and claim expressions all
        // see the same context and request.
        Bindings bindings = Bindings.bindings(context, request);
        // The assertion is built first; if that fails, scopes are never resolved and no token
        // request is created.
        return evaluateJwtAssertions(bindings)
                .thenAsync(assertion -> evaluateAndBuildTokenRequest(context, request, assertion))
                .thenAsync(tokenRequest -> next.handle(context, tokenRequest).thenAlways(tokenRequest::close),
                        fail(context, request));
    }

    /**
     * Yields the serialized JWT string produced by Jwt::build.
     */
    private Promise<String, OAuth2ErrorException> evaluateJwtAssertions(final Bindings bindings) {
        // The claims set is converted to a plain map because JwtFactory.create takes a map.
        return jwtAssertionTemplate.evaluateAsync(bindings)
                .then(claimsSet -> claimsSet.toJsonValue().asMap())
                .thenAsync(this::createJwt);
    }

    private Promise<String, OAuth2ErrorException> createJwt(final Map<String, Object> jwtClaims) {
        // Any failure from create is reported with the same description about the signing secret,
        // whatever its actual cause.
        return jwtFactory.create(jwtClaims)
                .thenCatchAsync(OAuth2Utils.throwOAuth2ErrorAsync("Secret required to sign JWT not found"))
                .then(Jwt::build);
    }

    private Promise<Request, OAuth2ErrorException> evaluateAndBuildTokenRequest(final Context context,
                                                                                final Request request,
                                                                                final String jwtToken) {
        // The incoming request's URI is reused as the token endpoint, so the route that reaches
        // this filter decides where the token request is sent. Errors raised while building the
        // request are reported as "Error evaluating request content".
        return getScopes(context, request)
                .then(scopes -> buildTokenRequest(request.getUri().asURI(), clientId, jwtToken, scopes))
                .thenCatch(OAuth2Utils.throwOAuth2Error("Error evaluating request content"));
    }

    private Promise<Set<String>, OAuth2ErrorException> getScopes(Context context, Request request) {
        return scopesAccess.getRequiredScopes(context, request)
                .thenCatch(OAuth2Utils.throwOAuth2Error("Failed to determine scopes"));
    }

    /**
     * Example: scopes {read, write} and clientId "app" give a form of grant_type=the jwt-bearer
     * URN, assertion=the JWT, scope="read write" (order follows the set's iteration) and
     * client_id=app.
     */
    private Request buildTokenRequest(URI endpointUri,
                                      String clientId,
                                      String jwtToken,
                                      Set<String> scopes) {

        Request request = new Request()
                .setMethod("POST")
                .setUri(endpointUri);

        Form form = new Form();
        form.add(GRANT_TYPE, URN_TOKEN_JWT_BEARER_GRANT_TYPE);
        form.add(ASSERTION, jwtToken);

        if (!scopes.isEmpty()) {
            form.add(SCOPE, String.join(" ", scopes));
        }

        if (!Strings.isNullOrEmpty(clientId)) {
            form.add(CLIENT_ID, clientId);
        }
        // The form becomes the body of the POST sent to next.
        request.getEntity().setForm(form);

        return request;
    }

    /**
     * Used as the failure branch of the chain in filter, so every OAuth2ErrorException is turned
     * into the failure handler's response for the original request.
     */
    private AsyncFunction<? super OAuth2ErrorException, Response, NeverThrowsException> fail(
            Context context, Request request) {
        return exception -> failureHandler.handle(oauth2FailureContext(context, exception), request);
    }

    /**
     * Creates and initializes a JWT assertion Client-Side OAuth2.0 Filter in a heap environment.
     * <p>
     * When no {@code failureHandler} is configured, failures are logged and answered with a bad request
     * response whose JSON entity holds the {@code error} and {@code error_description}.
     */
    @NoTypeInfo
    public static class Heaplet extends GenericHeaplet {

        static final String CONFIG_ASSERTION = "assertion";

        static final String CONFIG_ASSERTION_ISSUER = "issuer";
        static final String CONFIG_ASSERTION_AUDIENCE = "audience";
        static final String CONFIG_ASSERTION_SUBJECT = "subject";
        static final String CONFIG_ASSERTION_EXPIRY_TIME = "expiryTime";
        static final String CONFIG_ASSERTION_OTHER_CLAIMS = "otherClaims";

        static final String CONFIG_CLIENT_ID = "clientId";
        static final String CONFIG_FAILURE_HANDLER = "failureHandler";
        static final String CONFIG_SCOPES = "scopes";

        @Override
        public Object create() throws HeapException {
            // When failureHandler is absent, the default handler is used. rethrowFunction lets the
            // HeapException from requiredHeapObject escape the lambda.
            Handler failureHandler = config.get(CONFIG_FAILURE_HANDLER)
                    .as(optional())
                    .map(rethrowFunction(value -> value.as(requiredHeapObject(heap, Handler.class))))
                    .orElseGet(GrantSwapJwtAssertionOAuth2ClientFilter.Heaplet::defaultFailureHandler);

            // An absent clientId yields null here, so client_id is omitted from token requests.
            String clientId = config.get(CONFIG_CLIENT_ID).as(evaluatedWithHeapProperties()).asString();

            // Defaults to an empty list, so no scope is requested unless scopes are configured.
            ResourceAccess scopesAccess = config.get(CONFIG_SCOPES)
                    .defaultTo(Collections.emptyList())
                    .as(ResourceAccessConfigSupport.resourceAccess(heap));

            // The assertion object is mandatory, and a missing one fails heaplet creation.
            JwtAssertionTemplate jwtAssertionTemplate = jwtAssertionTemplate(config.get(CONFIG_ASSERTION).required());

            // The JwtFactory is configured from the whole heaplet config, not from a nested
            // object.
            JwtFactory jwtFactory = config.as(JwtFactoryConfigUtils.jwtFactory(heap));

            return new GrantSwapJwtAssertionOAuth2ClientFilter(clientId, scopesAccess,
                    jwtAssertionTemplate, jwtFactory, failureHandler);

        }

        private JwtAssertionTemplate jwtAssertionTemplate(JsonValue assertionConfig) throws HeapException {

            // The expiry of each assertion is computed from this heap Clock at evaluation time.
            Clock clock = heap.get("Clock", Clock.class);

            // Issuer, audience and subject are required expressions evaluated per request.
            // expiryTime is resolved once here with heap properties and checked as a positive
            // duration. otherClaims defaults to an empty map, and each of its values is an
            // expression.
            return new JwtAssertionTemplate(
                    assertionConfig.get(CONFIG_ASSERTION_ISSUER).required().as(expression(String.class)),
                    assertionConfig.get(CONFIG_ASSERTION_AUDIENCE).required().as(expression(String.class)),
                    assertionConfig.get(CONFIG_ASSERTION_SUBJECT).required().as(expression(String.class)),
                    assertionConfig.get(CONFIG_ASSERTION_EXPIRY_TIME)
                            .required()
                            .as(evaluatedWithHeapProperties())
                            .as(positiveLimitedDuration(DEFAULT_JWT_EXPIRY_DURATION)),
                    assertionConfig.get(CONFIG_ASSERTION_OTHER_CLAIMS)
                            .defaultTo(Collections.emptyMap())
                            .as(mapOf(expression(Object.class))),
                    clock);
        }

        /**
         * Relies on the context chain holding an OAuth2FailureContext, which fail and the non-POST
         * path in filter always add. Example: a GET request gives a 400 response whose entity is
         * {"error": "invalid_request", "error_description": "Invalid request method"}.
         */
        private static Handler defaultFailureHandler() {
            return (context, request) -> {
                OAuth2FailureContext failureContext = context.asContext(OAuth2FailureContext.class);
                final String error = failureContext.getError();
                final String description = failureContext.getDescription();
                logger.error("Authorization Service error '{}' while obtaining access token: {}",
                        error,
                        description,
                        failureContext.getException());

                // The JSON entity is set on the response produced by BAD_REQUEST and replaces
                // whatever body it carried.
                return BAD_REQUEST.handle(context, request)
                        .thenOnResult(response -> {
                            final JsonValue entity = json(object(
                                    field("error", error),
                                    field("error_description", description)));
                            response.getEntity().setJson(entity);
                        });
            };
        }
    }

    /**
     * A template which can be asynchronously evaluated to produce a JWT for use as a
     * JWT Authorization Grant. Each of the
     * fields that make up the JWT claims set may be an expression which must be evaluated at
     * request time.
     */
    @VisibleForTesting
    static final class JwtAssertionTemplate {
        private final Expression<String> audienceExpression;
        private final Expression<String> issuerExpression;
        private final Expression<String> subjectExpression;
        /**
         * Lifetime added to the clock's current instant to compute exp.
         */
        private final java.time.Duration duration;
        /**
         * Claim name mapped to the expression that yields its value.
         */
        private final Map<String, Expression<Object>> otherClaimsExpressions;
        private final Clock clock;

        private JwtAssertionTemplate(final Expression<String> issuerExpression,
                                     final Expression<String> audienceExpression,
                                     final Expression<String> subjectExpression,
                                     final java.time.Duration duration,
                                     final Map<String, Expression<Object>> otherClaimsExpressions,
                                     final Clock clock) {
            this.issuerExpression = requireNonNull(issuerExpression);
            this.audienceExpression = requireNonNull(audienceExpression);
            this.subjectExpression = requireNonNull(subjectExpression);
            this.duration = requireNonNull(duration);
            this.otherClaimsExpressions = requireNonNull(otherClaimsExpressions);
            this.clock = requireNonNull(clock);
        }

        /**
         * Joins the four evaluations, so results are read by position: 0 issuer, 1 audience, 2
         * subject, 3 other claims. A blank issuer, audience or subject throws
         * IllegalArgumentException, which the last step reports as "Invalid JWT assertion".
         */
        private Promise<JwtClaimsSet, OAuth2ErrorException> evaluateAsync(final Bindings bindings) {
            return Promises.join(
                            issuerExpression.evalAsync(bindings),
                            audienceExpression.evalAsync(bindings),
                            subjectExpression.evalAsync(bindings),
                            Expressions.evaluateAsync(otherClaimsExpressions, bindings))
                    .then(results -> {
                        JwtClaimsSetBuilder claimSetBuilder = new JwtClaimsSetBuilder();
                        String issuer = validate(JwtClaimsSetKey.ISS, results.get(0),
                                iss -> !Strings.isBlank(iss));
                        String audience = validate(JwtClaimsSetKey.AUD, results.get(1),
                                aud -> !Strings.isBlank(aud));
                        String subject = validate(JwtClaimsSetKey.SUB, results.get(2),
                                sub -> !Strings.isBlank(sub));
                        Map<String, Object> otherClaims = results.get(3);
                        // Example: with the clock at 1,000,000 ms since the epoch and a 2-minute
                        // duration, exp is 1,120,000 ms.
                        Date expiry = new Date(clock.instant()
                                .plusMillis(duration.toMillis())
                                .toEpochMilli());
                        claimSetBuilder.iss(issuer)
                                .aud(List.of(audience))
                                .sub(subject)
                                .exp(expiry)
                                .claims(otherClaims);
                        return claimSetBuilder;
                    })
                    .then(JwtClaimsSetBuilder::build,
                            throwOAuth2Error("Invalid JWT assertion"),
                            throwOAuth2Error("Invalid JWT assertion"));
        }

        /**
         * Returns the value unchanged when the predicate holds. Example: an issuer that evaluates
         * to "   " fails the not-blank test, and the message names the ISS claim.
         */
        private static <V> V validate(final JwtClaimsSetKey claim,
                                      final V value,
                                      final Predicate<V> predicate) {
            if (predicate.test(value)) {
                return value;
            } else {
                throw new IllegalArgumentException(String.format("Mandatory claim '%s' is null or empty", claim));
            }
        }
    }
}
