package org.braledex.openig.ping.protect;

import static java.time.temporal.ChronoUnit.SECONDS;
import static java.util.Objects.requireNonNull;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;
import static org.braledex.json.JsonValueFunctions.uri;
import static org.braledex.openig.el.Bindings.bindings;
import static org.braledex.openig.ping.protect.ProtectSessionState.protectSessionStateName;
import static org.braledex.openig.util.JsonValues.evaluated;
import static org.braledex.openig.util.JsonValues.limitedDuration;
import static org.braledex.openig.util.JsonValues.optional;
import static org.braledex.openig.util.JsonValues.requiredHeapObject;
import static org.braledex.util.Closeables.closeSilently;
import static org.braledex.util.LambdaExceptionUtils.rethrowFunction;
import static org.braledex.util.promise.Promises.newExceptionPromise;
import static org.braledex.util.promise.Promises.newPromise;
import static org.braledex.util.promise.Promises.newResultPromise;
import static org.braledex.util.time.Duration.duration;

import java.io.IOException;
import java.net.URI;
import java.time.Clock;
import java.time.Instant;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.http.header.ContentTypeHeader;
import org.braledex.http.header.ReferrerHeader;
import org.braledex.http.protocol.Form;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Status;
import org.braledex.http.routing.UriRouterContext;
import org.braledex.http.session.Session;
import org.braledex.http.session.SessionContext;
import org.braledex.json.JsonValue;
import org.braledex.openig.el.Expression;
import org.braledex.openig.filter.AuthRedirectContext;
import org.braledex.openig.handler.Handlers;
import org.braledex.openig.handler.router.RoutingContext;
import org.braledex.openig.heap.GenericHeaplet;
import org.braledex.openig.heap.HeapException;
import org.braledex.openig.model.type.service.NoTypeInfo;
import org.braledex.openig.util.FailureContext;
import org.braledex.openig.util.JsonValues;
import org.braledex.services.context.ClientContext;
import org.braledex.services.context.Context;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.generator.IdGenerator;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.PromiseImpl;
import org.braledex.util.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filter which interacts with PingOne Protect APIs to obtain a risk level evaluation for accessing a resource by a
 * user. The evaluation is passed on to the next handler as a {@link PingOneProtectEvaluationContext}.
 */
public class PingOneProtectEvaluationFilter implements Filter {

    private static final Logger logger = LoggerFactory.getLogger(PingOneProtectEvaluationFilter.class);

    /** The supported content types. */
    private static final List<String> SUPPORTED_CONTENT_TYPES = List.of("application/json", "application/hal+json");

    /** Query parameter marker indicating the response is coming back from evaluation action (login). */
    private static final String EVALUATION_ID_MARKER = "_protectEvalId";

    /** Marker indicating an evaluation to be completed. */
    private static final String PENDING_EVALUATION_SESSION_MARKER = "_pending";

    /** Prefix for session property containing an evaluation ID yet to be completed. */
    private static final String SESSION_PENDING_EVALUATION_ID_PREFIX = "pg.protect.evalid";

    /** Config field denoting the PingOne Protect API URI value that is used to evaluate risk. */
    static final String CONFIG_EVALUATION_ENDPOINT = "evaluationEndpoint";

    /** Config field denoting the Handler that sends requests to the PingOne Protect API. */
    static final String CONFIG_EVALUATION_ENDPOINT_HANDLER = "endpointHandler";

    /** Config field denoting the Duration for which acceptable evaluation is valid for a user/session. */
    static final String CONFIG_THROTTLE_PERIOD = "lowRiskEvaluationThrottlePeriod";

    /** Config field denoting the Handler used in the event of a failure to communicate with PingOne Protect. */
    static final String CONFIG_FAILURE_HANDLER = "failureHandler";

    /** Config field denoting the expression matching URLs which will not be evaluated with PingOne Protect. */
    static final String CONFIG_NON_EVALUATED_URLS = "nonEvaluatedUrls";

    /** Optional config field denoting the Policy Set to be used during risk evaluation. */
    static final String CONFIG_POLICY_SET = "policySet";

    /** Optional config field detailing an EL expression used to determine the user ID for the user being evaluated. */
    static final String CONFIG_USER_ID_EXPRESSION = "userId";

    /** The default PingOne Protect device sharing type. */
    private static final String DEFAULT_DEVICE_SHARING = "UNSPECIFIED";

    /** The default PingOne Protect flow type. */
    private static final String DEFAULT_FLOW_TYPE = "ACCESS";

    /** The default PingOne Protect user type. */
    private static final String DEFAULT_USER_TYPE = "EXTERNAL";

    /** The default duration over which a low risk evaluation is considered valid for IP address/user. */
    private static final Duration DEFAULT_EVALUATION_LIMIT = duration(2, TimeUnit.MINUTES);

    /** The risk level representing an acceptable response. */
    static final ProtectUtils.ProtectRiskLevel ACCEPTABLE_RISK_LEVEL = ProtectUtils.ProtectRiskLevel.LOW;

    private final URI evaluationEndpoint;
    private final Handler endpointHandler;
    private final Handler failureHandler;
    private final String policySet;
    private final Expression<String> userIdExpression;
    private final Supplier<String> idGenerator;
    private final Clock clock;
    private final java.time.Duration evaluationLimit;
    private final Expression<Boolean> nonEvaluatedUrls;

    /**
     * Creates a filter based on the provided user details, with a configured endpoint to send the risk evaluation
     * request.
     * @param evaluationEndpoint the URL provided for evaluation of risk.
     * @param endpointHandler the handler which interacts with PingOne Protect APIs.
     * @param failureHandler the handler used in the event of a failure to communicate with PingOne Protect.
     * @param policySet the policy set ID.
     * @param userIdExpression an expression for the user ID.
     * @param idGenerator supplier of unique IDs.
     * @param clock the clock for time checks.
     * @param evaluationLimit the valid timeframe for a given risk level to be valid.
     * @param nonEvaluatedUrls the expression matching URLs which will not be evaluated.
     */
    @VisibleForTesting
    PingOneProtectEvaluationFilter(final URI evaluationEndpoint,
                                   final Handler endpointHandler,
                                   final Handler failureHandler,
                                   final String policySet,
                                   final Expression<String> userIdExpression,
                                   final Supplier<String> idGenerator,
                                   final Clock clock,
                                   final java.time.Duration evaluationLimit,
                                   final Expression<Boolean> nonEvaluatedUrls) {
        // The endpoint, the handlers, the id supplier, the clock, the limit and the URL expression
        // must not be null. The policy set and the user id expression may be null; each is then
        // left out or replaced by a generated value.
        this.evaluationEndpoint = requireNonNull(evaluationEndpoint);
        this.endpointHandler = requireNonNull(endpointHandler);
        this.failureHandler = requireNonNull(failureHandler);
        this.policySet = policySet;
        this.userIdExpression = userIdExpression;
        this.idGenerator = requireNonNull(idGenerator);
        this.clock = requireNonNull(clock);
        this.evaluationLimit = requireNonNull(evaluationLimit);
        this.nonEvaluatedUrls = requireNonNull(nonEvaluatedUrls);
    }

    @Override
    public Promise<Response, NeverThrowsException> filter(final Context context,
                                                          final Request request,
                                                          final Handler next) {
        // The request must run with a SessionContext, because the evaluation state lives in the
        // session.
        final Session session = context.asContext(SessionContext.class).getSession();

        // PingOne Protect session state to check and update
        final ProtectSessionState sessionState =
                new ProtectSessionState(protectSessionStateName(context), session);

        // The order of these suppliers is the precedence of the checks. A URL excluded from
        // evaluation wins first. A request returning from an evaluation action comes next, then
        // reuse of a recent low-risk result. The call to PingOne Protect comes last. Each supplier
        // is invoked lazily, so the remote call is made only when every earlier check yields null.
        final Stream<Supplier<Promise<PingOneProtectEvaluationContext, NeverThrowsException>>> contextPromises =
                Stream.of(
                        () -> testNonEvaluatedUrl(context, request, sessionState),
                        () -> testEvaluationActionResponse(context, request, sessionState),
                        () -> tryPreviousEvaluationResult(context, sessionState),
                        () -> callPingOneProtect(context, request, sessionState)
        );
        // Exceptions from any step, including runtime exceptions thrown by the next handler, go to
        // the failure handler with the exception in a FailureContext. The caller therefore always
        // receives a response.
        return firstResultInSequenceFrom(contextPromises)
                .thenAsync(evalContext -> handleNextWithAuthRedirect(evalContext, request, next))
                .thenCatchAsync(exception -> fail(context, request, exception))
                .thenCatchRuntimeExceptionAsync(exception -> fail(context, request, exception));
    }

    private Promise<PingOneProtectEvaluationContext, NeverThrowsException> testNonEvaluatedUrl(
            final Context context,
            final Request request,
            final ProtectSessionState sessionState) {

        return nonEvaluatedUrls.evalAsync(bindings(context, request)).then(matchesUrl -> {
            // Null means the URL is not excluded, and the next check in the sequence is tried.
            if (!matchesUrl) {
                return null;
            }
            // Excluded URLs are passed on with a context built from the existing session state.
            // PingOne Protect is not called.
            final PingOneProtectEvaluationContext evalContext =
                    PingOneProtectEvaluationContext.newEvaluationContext(context, sessionState, false);
            logger.trace("Using previous evaluation with evaluation id {} for non-evaluated URL {}",
                    evalContext.getEvaluationId(), request.getUri().toASCIIString());
            return evalContext;
        }, NeverThrowsException.neverThrown());
    }

    /**
     * Test the scenario of returning from previous evaluation with a marker query parameter. If the marker matches
     * an evaluation pending in the session, reissue that evaluation.
     * @param context IG context.
     * @param request the request.
     * @param sessionState the PingOne Protect session state.
     * @return the evaluation context if response is from an evaluation action.
     */
    private Promise<PingOneProtectEvaluationContext, NeverThrowsException> testEvaluationActionResponse(
            final Context context,
            final Request request,
            final ProtectSessionState sessionState) {

        return newPromise(() -> {
            final Form query = new Form().fromRequestQuery(request);
            logger.trace("Checking for evaluation action marker in URI query params '{}'", query);
            if (query == null) {
                logger.trace("Evaluation action marker not found - no query");
                return null;
            }
            final String evaluationId = query.getFirst(EVALUATION_ID_MARKER);
            if (evaluationId == null) {
                logger.trace("Evaluation action marker not found - no marker parameter");
                return null;
            }
            logger.trace("Checking evaluation action for evaluationId {}", evaluationId);
            // The marker is stripped from the request's query before the request goes on. The next
            // handler sees the URI without it, and a later redirect does not carry the old value.
            query.remove(EVALUATION_ID_MARKER);
            query.toRequestQuery(request);

            final Session session = context.asContext(SessionContext.class).getSession();
            final String pendingEvaluationKey = pendingEvaluationSessionKey(context, evaluationId);
            // Removing the marker consumes it. Each evaluation id can therefore complete only
            // once. A repeated or unknown id finds null here and falls through to the exception
            // below.
            if (PENDING_EVALUATION_SESSION_MARKER.equals(session.remove(pendingEvaluationKey))) {
                logger.trace("Completing previous evaluation with evaluation id {}", evaluationId);
                // The id carried back by the redirect becomes the session's last evaluation id
                // before the context is built from that state.
                sessionState.setLastEvaluationId(evaluationId);
                return PingOneProtectEvaluationContext.newEvaluationContext(context, sessionState, true);
            }
            // The request stops here and goes to the failure handler. The later checks and the
            // PingOne Protect call are not tried.
            throw new IllegalStateException("Evaluation action not expected for evaluationId " + evaluationId);
        });
    }

    /**
     * Test the scenario of using previous evaluation risk score level.
     * @param context IG context.
     * @param sessionState PingOne Protect session state.
     * @return evaluation context.
     */
    private Promise<PingOneProtectEvaluationContext, NeverThrowsException> tryPreviousEvaluationResult(
            final Context context,
            final ProtectSessionState sessionState) {
        return newPromise(() -> {
            final Instant lastEvaluationTimestamp = sessionState.getLastEvaluationTimestamp();
            // A stored result is reused only if all three hold. It has a timestamp, it is inside
            // the throttle period, and its level is exactly "LOW". Any other stored level forces a
            // fresh evaluation.
            if (lastEvaluationTimestamp == null
                    || !isWithinEvaluationLimit(clock, lastEvaluationTimestamp, evaluationLimit)
                    || !ACCEPTABLE_RISK_LEVEL.name().equals(sessionState.getLastEvaluationLevel())) {
                return null;
            }
            final PingOneProtectEvaluationContext evalContext =
                    PingOneProtectEvaluationContext.newEvaluationContext(context, sessionState, false);
            logger.trace("Using previous evaluation with evaluation id {} and {} risk level"
                            + " as within evaluation throttling period ({})",
                    evalContext.getEvaluationId(), ACCEPTABLE_RISK_LEVEL, lastEvaluationTimestamp);
            return evalContext;
        });
    }

    /**
     * True if the current time is within {@code evaluationLimit} of the provided last evaluation timestamp.
     * @param clock the clock for time checks.
     * @param lastEvaluationTs the last evaluation time.
     * @param evaluationLimit the valid timeframe for last evaluation.
     */
    @VisibleForTesting
    static boolean isWithinEvaluationLimit(final Clock clock,
                                           final Instant lastEvaluationTs,
                                           final java.time.Duration evaluationLimit) {
        // A zero limit turns reuse off. Without this check, a zero limit would still match when
        // the clock reads exactly the stored timestamp.
        if (evaluationLimit == java.time.Duration.ZERO) {
            return false;
        }
        final Instant now = clock.instant();
        // The limit is counted in whole seconds, so a fraction is dropped (1.9s counts as 1s). The
        // end is inclusive: with the default 2 minutes, an evaluation made at T is reused up to
        // and including T+120s.
        return !lastEvaluationTs.plus(evaluationLimit.toSeconds(), SECONDS)
                .isBefore(now);
    }

    /**
     * Performs a call to PingOne Protect with provided evaluation payload and returns a new evaluation context.
     * Details are set internally for later calls of the filter.
     * @param request the request.
     * @param context IG context.
     * @param sessionState the PingOne Protect session state.
     * @return the new evaluation context.
     */
    private Promise<PingOneProtectEvaluationContext, NeverThrowsException> callPingOneProtect(
            final Context context,
            final Request request,
            final ProtectSessionState sessionState) {
        return evaluateUserAndSession(context, request, sessionState)
                .then(userSession -> configureEvaluationRequest(context, request, userSession))
                .thenAsync(evaluationRequest -> {
                    logger.trace("Calling PingOne Protect risk evaluation endpoint");
                    return endpointHandler
                            .handle(context, evaluationRequest)
                            .thenAlways(() -> closeSilently(evaluationRequest));
                })
                .thenAsync(response -> handleEvaluationResponse(context, response))
                .then(evalContext -> {
                    // The session state is updated only after a successful evaluation. A failed
                    // call leaves the previous evaluation data untouched. The timestamp comes from
                    // the filter's clock when the response has been handled, not when the request
                    // arrived.
                    sessionState.setLastEvaluationId(evalContext.getEvaluationId());
                    sessionState.setLastEvaluationLevel(evalContext.getLevel());
                    sessionState.setLastEvaluationScore(evalContext.getScore());
                    sessionState.setLastEvaluationClientIpAddress(evalContext.getClientIpAddress());
                    sessionState.setLastEvaluationTimestamp(clock.instant());
                    // The state is written back under the name it was read from, so the next
                    // request finds it for the throttle check.
                    context.asContext(SessionContext.class).getSession()
                            .put(protectSessionStateName(context), sessionState.getState());
                    return evalContext;
                });
    }

    /**
     * Evaluates the user and session for a given request.
     * @param context IG context.
     * @param request current request.
     * @param sessionState the PingOne Protect session state.
     * @return the user session.
     */
    private Promise<UserSession, NeverThrowsException> evaluateUserAndSession(
            final Context context,
            final Request request,
            final ProtectSessionState sessionState) {

        // With no userId expression, a user id is generated once and kept in the session state.
        // The same id is then sent for every evaluation in that session. The session id is always
        // taken from the session state the same way.
        return Optional.ofNullable(userIdExpression)
                .map(userIdExpr -> evaluateUserIdExpression(context, request, userIdExpr))
                .orElseGet(() -> newPromise(() -> sessionState.getUserIdComputeIfAbsent(idGenerator)))
                .then(userId -> {
                    final String sessionId = sessionState.getSessionIdComputeIfAbsent(idGenerator);
                    return new UserSession(userId, sessionId);
                });
    }

    /**
     * Evaluate user ID to be used from config field {@link #CONFIG_USER_ID_EXPRESSION}.
     * An {@code IllegalStateException} is thrown if evaluation is null.
     * @param context IG context.
     * @param request current request.
     * @param userIdExpr user ID expression to be evaluated.
     * @return user ID.
     */
    Promise<String, NeverThrowsException> evaluateUserIdExpression(Context context,
                                                                   Request request,
                                                                   Expression<String> userIdExpr) {
        return userIdExpr.evalAsync(bindings(context, request))
                         .then(userId -> {
                             // A null user id fails the request through the failure handler rather
                             // than sending an evaluation without a user.
                             if (userId == null) {
                                 throw new IllegalStateException(
                                         "Failed to find userId as \'userIdExpression\' evaluated to null"
                                 );
                             }
                             return userId;
                         }, NeverThrowsException.neverThrown());
    }

    /**
     * Configure evaluation request.
     * @param context IG context.
     * @param request current request.
     * @param userSession the user and session.
     * @return the evaluation request with its JSON payload.
     */
    private Request configureEvaluationRequest(final Context context,
                                               final Request request,
                                               final UserSession userSession) {
        final ClientContext clientContext = context.asContext(ClientContext.class);
        final String clientIp = clientContext.getRemoteAddress();
        final String targetUri =
                context.asContext(UriRouterContext.class).getOriginalUri().toASCIIString();

        // The payload has a fixed flow type, user type and sharing type. "origin" is omitted when
        // the request has no Referer header. "browser" is omitted when there is no user agent, and
        // "riskPolicySet" when no policy set is configured. The target is the original URI as
        // received, before any routing changes.
        final JsonValue evaluationPayload = json(object(
                JsonValue.field("event",
                                object(
                                        JsonValue.field("ip", clientIp),
                                        // optional origin
                                        JsonValue.fieldIfNotNull("origin",
                                                                 request.getHeaders().getFirst(ReferrerHeader.class)),
                                        JsonValue.field("flow",
                                                object(JsonValue.field("type", DEFAULT_FLOW_TYPE))),
                                        JsonValue.field("user",
                                                object(JsonValue.field("id", userSession.userId()),
                                                       JsonValue.field("type", DEFAULT_USER_TYPE))),
                                        JsonValue.field("targetResource",
                                                        object(JsonValue.field("id", targetUri))),
                                        JsonValue.field("session",
                                                        object(JsonValue.field("id", userSession.sessionId()))),
                                        JsonValue.field("sharingType", DEFAULT_DEVICE_SHARING),
                                        JsonValues.fieldIfSubfieldHasValue("browser", "userAgent",
                                                                           clientContext.getUserAgent())
                                        )),
                // optional Policy Set
                JsonValues.fieldIfSubfieldHasValue("riskPolicySet", "id", policySet)));

            logger.trace("Risk score request payload: client IP '{}' accessing target '{}'", clientIp, targetUri);
        return new Request()
                .setUri(this.evaluationEndpoint)
                .setMethod("POST")
                .setEntity(evaluationPayload);
    }

    /**
     * HTTP response codes and JSON response handling.
     * @param context IG context.
     * @param response the HTTP response.
     * @return the JSON result.
     */
    private Promise<PingOneProtectEvaluationContext, NeverThrowsException> handleEvaluationResponse(
            final Context context,
            final Response response) {
        // The response is closed whether or not its content could be read. Any failure is rethrown
        // as an IllegalStateException so the promise keeps its never-throws type. The filter's
        // runtime-exception handler then sends it to the failure handler.
        return handleEvaluationResponseContent(response)
                .thenAlways(() -> closeSilently(response))
                .then(evalResultJson -> pingOneProtectEvaluationContext(context, evalResultJson),
                        exception -> {
                            throw new IllegalStateException(exception);
                        });
    }

    /**
     * Check the HTTP response code and return JSON content.
     * @param evaluationResponse the HTTP response.
     * @return the JSON result.
     */
    private Promise<JsonValue, Exception> handleEvaluationResponseContent(
            final Response evaluationResponse) {
        // Only 201 Created counts as success. Any other status, including 200, is treated as a
        // communication failure.
        if (!Status.CREATED.equals(evaluationResponse.getStatus())) {
            return newExceptionPromise(
                    new IOException("Unable to communicate with evaluation endpoint - status code "
                            + evaluationResponse.getStatus().getCode()));
            }
        final ContentTypeHeader contentTypeHeader = ContentTypeHeader.valueOf(evaluationResponse);
        // Only the media type is compared, ignoring case and parameters. For example,
        // "Application/JSON; charset=UTF-8" is accepted.
        if (!SUPPORTED_CONTENT_TYPES.contains(contentTypeHeader.getType().toLowerCase(Locale.ROOT))) {
            final String errorMessage = String.format("Evaluation response has unexpected content-type '%s'",
                                                      contentTypeHeader.getType());
            return newExceptionPromise(new IOException(errorMessage));
        }
        return getJsonContentAsync(evaluationResponse);
    }

    /**
     * Decode message entity into JSON object.
     * @param response the message response.
     * @return the JSON result.
     */
    private static Promise<JsonValue, Exception> getJsonContentAsync(final Response response) {
        return response
                .getEntity()
                .getJsonAsync()
                .then(jsonContent -> new JsonValue(jsonContent).expect(Map.class))
                .thenCatch(exception -> {
                    throw new IOException("Evaluation response has malformed response JSON");
                });
    }

    /**
     * Convert evaluation JSON into context.
     *
     * @param context IG context.
     * @param evaluationResultJson JSON format of response.
     * @return the evaluation context.
     */
    private PingOneProtectEvaluationContext pingOneProtectEvaluationContext(final Context context,
                                                                            final JsonValue evaluationResultJson) {
        final PingOneProtectEvaluationContext evalContext =
                PingOneProtectEvaluationContext.newEvaluationContext(context, evaluationResultJson);
        // The guard avoids calling the getters when trace logging is off.
        if (logger.isTraceEnabled()) {
            logger.trace("Risk score response with id {} for client IP '{}' evaluated to level '{}'",
                    evalContext.getEvaluationId(), evalContext.getClientIpAddress(), evalContext.getLevel());
        }
        return evalContext;
    }

    /**
     * Handle next with auth redirection.
     * @param evalContext the evaluation context.
     * @param request current request.
     * @param next next handler.
     * @return the response of the next handler.
     */
    private static Promise<Response, NeverThrowsException> handleNextWithAuthRedirect(
            final PingOneProtectEvaluationContext evalContext,
            final Request request,
            final Handler next) {
        // Any auth redirect issued by the next handler gets the evaluation id as a query
        // parameter. When the browser comes back with that parameter, the pending evaluation can
        // be completed.
        final String evaluationId = evalContext.getEvaluationId();
        // Add query parameter indicating response coming back from evaluation action
        final Context redirectAwareContext =
                redirectAwareContext(evalContext,
                                     redirectCtx -> redirectCtx.addQueryParameter(EVALUATION_ID_MARKER, evaluationId));
        return next.handle(redirectAwareContext, request)
                .then(response -> trackEvaluationIdIfPendingRedirect(redirectAwareContext, response, evaluationId));
    }

    /**
     * Check whether an IG redirect is impending and, if so, track the evaluation id as pending in the session.
     * @param context the next context.
     * @param response the next response.
     * @param evaluationId the evaluation id.
     * @return the next response.
     */
    private static Response trackEvaluationIdIfPendingRedirect(final Context context,
                                                               final Response response,
                                                               final String evaluationId) {
        // The downstream handler sets this flag while handling the request. The pending marker is
        // therefore written only after the next handler has finished. The marker lets the
        // returning request, which carries the id as a query parameter, be recognised and
        // completed without a new PingOne Protect call.
        if (context.asContext(AuthRedirectContext.class).isImpendingIgRedirectNotified()) {
            final Session session = context.asContext(SessionContext.class).getSession();
            final String pendingEvaluationKey = pendingEvaluationSessionKey(context, evaluationId);
            session.put(pendingEvaluationKey, PENDING_EVALUATION_SESSION_MARKER);
        }
        return response;
    }

    /**
     * Unique name for session property of given route to track a pending evaluation.
     * @param context the IG context.
     * @param evaluationId the evaluation id.
     * @return session property name.
     */
    static String pendingEvaluationSessionKey(final Context context, final String evaluationId) {
        // The key includes the route id, so a pending evaluation from one route is not accepted on
        // another. Example: "pg.protect.evalid.myRoute.abc123".
        return SESSION_PENDING_EVALUATION_ID_PREFIX + "."
                + context.asContext(RoutingContext.class).getRouteId() + "." + evaluationId;
    }

    /**
     * Returns a failure {@code Response}.
     * @param context IG context.
     * @param request the request.
     * @param exception the failure exception.
     * @return the failure response.
     */
    private Promise<Response, NeverThrowsException> fail(final Context context,
                                                         final Request request,
                                                         final Exception exception) {
        return failureHandler.handle(new FailureContext(context, exception), request);
    }

    /**
     * Return context for potential auth redirect allowing query parameter to be added.
     * @param context IG context.
     * @param redirectConsumer query parameter to add.
     * @return updated redirect context.
     */
    private static Context redirectAwareContext(final Context context,
                                                final Consumer<AuthRedirectContext> redirectConsumer) {
        // If an AuthRedirectContext already exists, it is updated in place and the original
        // context is returned. Otherwise a new one wraps the context. Either way the returned
        // context contains one, which the redirect-tracking step looks up after the next handler
        // returns.
        return context
                .as(AuthRedirectContext.class)
                .map(authRedirectContext -> {
                    redirectConsumer.accept(authRedirectContext);
                    return context;
                })
                .orElseGet(() -> {
                    final AuthRedirectContext authRedirectContext = new AuthRedirectContext(context);
                    redirectConsumer.accept(authRedirectContext);
                    return authRedirectContext;
                });
    }

    /**
     * Return the first result in the sequence of the provided {@code promises}. The list of promises are
     * ordered with expected precedence.
     * If suppliers of promise all result in a null value the returned promise holds null.
     *
     * @param promises stream of suppliers of promises if outcome provides a potential result.
     * @param <V> the success return type of the promise
     * @param <E> the exception return type of the promise
     * @return a promise holding the first non null result in the sequence.
     */
    @VisibleForTesting
    static <V, E extends Exception> Promise<V, E> firstResultInSequenceFrom(
            Stream<Supplier<Promise<V, E>>> promises) {

        // Null suppliers are skipped. An empty list yields a null result, and a single supplier's
        // promise is returned directly without wrapping.
        final List<Supplier<Promise<V, E>>> promiseSupplierList =
                promises.filter(Objects::nonNull).toList();

        if (promiseSupplierList.isEmpty()) {
            return newResultPromise(null);
        }
        if (promiseSupplierList.size() == 1) {
            return promiseSupplierList.get(0).get();
        }
        final PromiseImpl<V, E> result = PromiseImpl.create();
        final Iterator<Supplier<Promise<V, E>>> iter = promiseSupplierList.iterator();
        recurse(result, iter.next().get(), iter);
        return result;
    }

    /**
     * Each supplier is invoked only after the previous promise resolves with null. The first
     * non-null result completes the accumulator. A checked or runtime exception from any step goes
     * straight to the accumulator, and the remaining suppliers are never invoked. All calls share
     * one iterator, so the steps run strictly one after another. Nesting depth is bounded by the
     * number of suppliers.
     */
    private static <V, E extends Exception> void recurse(final PromiseImpl<V, E> accumulator,
                                                         final Promise<V, E> promise0,
                                                         final Iterator<Supplier<Promise<V, E>>> iter) {
        promise0
            .thenOnResult(result0 -> {
                if (result0 == null) {
                    if (iter.hasNext()) {
                        recurse(accumulator, iter.next().get(), iter);
                    } else {
                        accumulator.handleResult(null);
                    }
                } else {
                    accumulator.handleResult(result0);
                }
            })
            .thenOnException(accumulator)
            .thenOnRuntimeException(accumulator);
    }

    /**
     * Holder for user ID and session ID currently being evaluated.
     * @param userId the user ID.
     * @param sessionId the current session ID.
     */
    private record UserSession(String userId, String sessionId) {
    }

    /**
     * Create and initialize a PingOneProtectEvaluationFilter in a heap environment.
     */
    @NoTypeInfo
    public static class Heaplet extends GenericHeaplet {

        @Override
        public Object create() throws HeapException {

            // PingOne Protect risk evaluation endpoint
            final URI endpoint = config.get(CONFIG_EVALUATION_ENDPOINT)
                    .as(evaluated(heap.getProperties()))
                    .required()
                    .as(uri());

            // Handler connecting to PingOne
            final Handler endpointHandler = config.get(CONFIG_EVALUATION_ENDPOINT_HANDLER)
                    .defaultTo("BraleDexClientHandler")
                    .as(requiredHeapObject(heap, Handler.class));

            // Failure handler, default is simple 403 failure.
            final Handler failureHandler = config.get(CONFIG_FAILURE_HANDLER)
                    .as(optional())
                    .map(rethrowFunction(value -> value.as(requiredHeapObject(heap, Handler.class))))
                    .orElse(Heaplet::defaultFailureHandler);

            // Risk Policy set
            final String policySet = config.get(CONFIG_POLICY_SET)
                    .as(evaluatedWithHeapProperties())
                    .asString();

            // Expression for userId field.
            final Expression<String> userIdExpression = config.get(CONFIG_USER_ID_EXPRESSION)
                    .as(expression(String.class));

            // Boolean expression of URLs that should not be evaluated
            final Expression<Boolean> nonEvaluatedUrls = config.get(CONFIG_NON_EVALUATED_URLS)
                    .defaultTo("${false}")
                    .as(expression(Boolean.class));

            // Period during which a low risk PingOne Protect evaluation is reused
            final java.time.Duration evaluationLimit = config.get(CONFIG_THROTTLE_PERIOD)
                    .as(evaluatedWithHeapProperties())
                    .as(limitedDuration(DEFAULT_EVALUATION_LIMIT));

            // The filter's clock is the heap's "Clock" object, so all time checks use it.
            final Clock clock = heap.get("Clock", Clock.class);

            return new PingOneProtectEvaluationFilter(
                    endpoint,
                    endpointHandler,
                    failureHandler,
                    policySet,
                    userIdExpression,
                    IdGenerator.DEFAULT::generate,
                    clock,
                    evaluationLimit,
                    nonEvaluatedUrls);
        }

        /**
         * fail() always wraps the exception in a FailureContext, so the default handler can read
         * the exception from it. It logs the exception and answers 403 Forbidden.
         */
        private static Promise<Response, NeverThrowsException> defaultFailureHandler(Context context, Request request) {
            final FailureContext failureContext = context.asContext(FailureContext.class);
            logger.error("Failure communicating with evaluation endpoint:", failureContext.getException());
            return Handlers.FORBIDDEN.handle(context, request);
        }
    }
}
