/*
 * Fetches session information and performs logout through CREST actions on the "sessions/"
 * resource, with request shapes chosen by AM version. A Builder collects handlers, attributes and
 * refresh settings, and its build(amVersion) picks the session-info request, the response check
 * and the logout request. That call must come before construction, since the constructor rejects
 * those functions when null. getSessionInfo builds the request, which may first decide an
 * idle-time reset via triggerRefresh. It then sends the request and maps the response to a
 * SessionInfo, or to an empty Optional when the token is invalid. The state shared across calls is
 * a per-token refresh instant kept in the HTTP Session; it is cleared on logout or when a token
 * proves invalid.
 */
package org.braledex.openig.tools.session;

import static java.lang.Boolean.TRUE;
import static java.util.Objects.requireNonNull;
import static java.util.Optional.empty;
import static java.util.Optional.of;
import static org.braledex.http.routing.Version.version;
import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;
import static org.braledex.json.resource.Requests.newActionRequest;
import static org.braledex.openig.tools.am.AmVersion.am;
import static org.braledex.openig.tools.am.Version.greaterThanOrEqualTo;
import static org.braledex.openig.tools.am.Version.v;
import static org.braledex.openig.tools.session.CacheSessionService.AM_SESSION_UID_ATTRIBUTE;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.braledex.http.routing.Version;
import org.braledex.http.session.Session;
import org.braledex.http.session.SessionContext;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.ActionRequest;
import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.RequestHandler;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.openig.tools.InternalSsoTokenContext;
import org.braledex.openig.tools.am.AmVersion;
import org.braledex.services.context.Context;
import org.braledex.util.BiFunction;
import org.braledex.util.Function;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A SessionService implementation that relies on Am CREST APIs.
 */
public final class CrestSessionService implements SessionService {

    private static final Logger logger = LoggerFactory.getLogger(CrestSessionService.class);

    /**
     * Response field checked only by the validator used for AM 7.2.0 and later.
     */
    private static final String VALID = "valid";

    /**
     * The handler of session information actions such as getSessionInfo.
     */
    private final RequestHandler sessionInfoRequestHandler;

    /**
     * The handler of a logout action.
     */
    private final RequestHandler logoutRequestHandler;

    /**
     * The Session attributes to be retrieved in a CREST request.
     */
    private final Set<String> sessionAttributes;

    /**
     * The getSessionInfo request method to be used according to the AM version.
     */
    private final BiFunction<String, Boolean, ActionRequest, SessionException> sessionInfoRequest;

    /**
     * The function that validates the session information received from Am.
     */
    private final Function<JsonValue, Boolean, SessionException> validateSessionInfo;

    /**
     * The logout request method to be used according to the AM version.
     */
    private final Supplier<ActionRequest> logoutRequest;

    /**
     * The clock for time management.
     */
    private final Clock clock;

    /**
     * The status of whether session idle refresh is enabled.
     */
    private final boolean sessionIdleRefreshEnabled;

    /**
     * The interval after which the refresh is triggered again.
     */
    private final Duration sessionIdleRefreshInterval;

    /**
     * Create a builder for the CrestSessionService.
     *
     * @param sessionInfoRequestHandler A request handler to process the getSessionInfo action requests to AM.
     * @param logoutRequestHandler      A request handler to process the logout action requests to AM.
     * @param clock the clock for time management
     * @return the builder
     */
    public static Builder builder(RequestHandler sessionInfoRequestHandler,
                                  RequestHandler logoutRequestHandler,
                                  Clock clock) {
        return new Builder(sessionInfoRequestHandler, logoutRequestHandler, clock);
    }

    /**
     * Every field is copied from a builder that build(amVersion) has completed; the three
     * versioned functions are null before that, so requireNonNull fails here if build was
     * bypassed. The clock is checked here rather than in the Builder.
     */
    private CrestSessionService(final Builder builder) {
        this.sessionInfoRequestHandler = requireNonNull(builder.sessionInfoRequestHandler);
        this.logoutRequestHandler = requireNonNull(builder.logoutRequestHandler);
        this.sessionAttributes = requireNonNull(builder.sessionAttributes);
        this.sessionInfoRequest = requireNonNull(builder.sessionInfoRequest);
        this.validateSessionInfo = requireNonNull(builder.validateSessionInfo);
        this.logoutRequest = requireNonNull(builder.logoutRequest);
        this.clock = requireNonNull(builder.clock);
        this.sessionIdleRefreshEnabled = builder.sessionIdleRefreshEnabled;
        // The interval is required only when idle refresh is enabled; otherwise it is
        // Duration.ZERO and never read by triggerRefresh.
        this.sessionIdleRefreshInterval = sessionIdleRefreshEnabled
                ? requireNonNull(builder.sessionIdleRefreshInterval) : Duration.ZERO;
    }

    @Override
    public Promise<Optional<SessionInfo>, SessionException> getSessionInfo(final Context context,
                                                                           final String ssoToken) {
        // Building the request can throw SessionException from the versioned request function; it
        // is returned as a failed promise rather than thrown to the caller.
        try {
            // Outcome: a valid response gives Optional.of(SessionInfo), an invalid session or a
            // 401 gives Optional.empty(), and any other resource error fails the promise with
            // SessionException.
            return sessionInfoRequestHandler
                    .handleAction(context, buildSessionInfoActionRequest(context, ssoToken))
                    .then(extractSessionInfo(context, ssoToken), errorResponse(context, ssoToken));
        } catch (SessionException e) {
            return Promises.newExceptionPromise(e);
        }
    }

    @Override
    public Promise<Void, SessionException> logout(final Context context, final String ssoToken) {
        // Removing the key first means a later getSessionInfo for the same token counts as a first
        // use, so it triggers a refresh again.
        removeRefreshKeyFromSession(context, ssoToken);
        // The logout request carries no content, so the token reaches the handler only through the
        // InternalSsoTokenContext wrapping the caller's context.
        return logoutRequestHandler.handleAction(
                new InternalSsoTokenContext(context, ssoToken),
                logoutRequest.get()
        ).then(response -> null,
                exception -> {
                    // The response body is ignored; a failure is logged and rethrown as
                    // SessionException so callers see a failed promise.
                    logger.error("An error occurred when performing the logout", exception);
                    throw new SessionException("An error occurred when performing the logout", exception);
                });
    }

    private ActionRequest buildSessionInfoActionRequest(final Context context,
                                                        final String ssoToken) throws SessionException {
        // With idle refresh disabled the flag stays false, so triggerRefresh never touches the
        // session.
        boolean refresh = false;
        if (sessionIdleRefreshEnabled) {
            refresh = triggerRefresh(context, ssoToken);
        }
        ActionRequest actionRequest = sessionInfoRequest.apply(ssoToken, refresh);
        // Each attribute becomes a requested field; with an empty set no fields are added and the
        // request carries only the token.
        sessionAttributes.forEach(actionRequest::addField);
        return actionRequest;
    }

    private Function<ActionResponse, Optional<SessionInfo>, SessionException> extractSessionInfo(
            final Context context,
            final String ssoToken) {

        return actionResponse -> {
            // The response content must be a JSON object; any other shape fails inside the promise
            // chain.
            final JsonValue content = actionResponse.getJsonContent().expect(Map.class);
            // Only an explicit FALSE marks the session invalid; before AM 7.2.0 the validator
            // always returns true, so this branch is reached only with the version 5.0 check.
            if (Boolean.FALSE.equals(validateSessionInfo.apply(content))) {
                return invalidSubject(context, ssoToken);
            }
            return of(new SessionInfo(ssoToken, content));
        };
    }

    private Function<ResourceException, Optional<SessionInfo>, SessionException> errorResponse(Context context,
                                                                                               String ssoToken) {
        return resourceException -> {
            // A 401 means the token was rejected, which is reported as "no session" rather than as
            // an error.
            if (resourceException.getCode() == 401) {
                return invalidSubject(context, ssoToken);
            }
            logger.error("An error occurred when accessing the session info.", resourceException);
            throw new SessionException("An error occurred when accessing the session info", resourceException);
        };
    }

    private Optional<SessionInfo> invalidSubject(final Context context, final String ssoToken) {
        logger.debug("The subject's token was invalid.");
        // Clearing the stored instant keeps a stale refresh time from outliving the invalid token.
        removeRefreshKeyFromSession(context, ssoToken);
        return empty();
    }

    /*
    The session keeps, per token, the instant of the last triggered refresh. A refresh is triggered on first use
    of the token or once the interval has elapsed since the last one.
     */
    private boolean triggerRefresh(final Context context, final String ssoToken) {
        // Example with a 60s interval: the first call stores now, the difference is zero and a
        // refresh is triggered; 30s later the difference is 30s and nothing is triggered; 61s
        // after the stored instant it is triggered and now is stored. Exactly 60s does not trigger
        // because the comparison is strict.
        final Instant now = clock.instant();
        // asContext requires a SessionContext in the chain, so idle refresh needs a
        // session-bearing context.
        final Session session = context.asContext(SessionContext.class).getSession();
        final String refreshKey = refreshKey(ssoToken);
        // computeIfAbsent stores now only on the token's first use; the value under this key is
        // always an Instant written by this method.
        final Instant lastRefresh = (Instant) session.computeIfAbsent(refreshKey, (key) -> now);
        final Duration refreshDifference = Duration.between(lastRefresh, now);
        final boolean refreshTriggered = refreshDifference.isZero()
                || refreshDifference.compareTo(sessionIdleRefreshInterval) > 0;
        if (refreshTriggered) {
            // The instant is updated only when a refresh fires, so the interval is measured from
            // the last refresh, not from the last call.
            session.put(refreshKey, now);
        }
        if (logger.isTraceEnabled()) {
            logger.trace("Refresh triggered? {}, refreshKey: {}, first time: {}, refresh diff: {}ms, interval: {}ms",
                    refreshTriggered, refreshKey, refreshDifference.isZero(),
                    refreshDifference.toMillis(), sessionIdleRefreshInterval.toMillis());
        }
        return refreshTriggered;
    }

    private void removeRefreshKeyFromSession(Context context, String token) {
        if (sessionIdleRefreshEnabled) {
            // Here a missing SessionContext is tolerated: as() yields an empty Optional and
            // nothing is removed.
            context.as(SessionContext.class)
                    .map(SessionContext::getSession)
                    .ifPresent(session -> session.remove(refreshKey(token)));
        }
    }

    @VisibleForTesting
    static String refreshKey(String token) {
        // The key is built from the token's hash code, e.g. a hashCode of 42 gives "refresh42"; a
        // null token throws NullPointerException.
        return "refresh" + token.hashCode();
    }

    /**
     * Builds the service in function of whether the cache is enabled, and the attributes that need to be retrieved.
     */
    public static final class Builder {

        private static final String SESSIONS_ENDPOINT = "sessions/";

        private static final String GET_SESSION_INFO_ACTION = "getSessionInfo";

        private static final String GET_SESSION_INFO_AND_RESET_IDLE_TIME_ACTION = "getSessionInfoAndResetIdleTime";

        private static final String LOGOUT_ACTION = "logout";

        private static final String TOKEN_ID_PARAM = "tokenId";

        /**
         * Resource versions 3.0, 4.0 and 5.0 are paired with AM version ranges in build.
         */
        private static final Version RESOURCE_VERSION_3_0 = version(3, 0);

        private static final Version RESOURCE_VERSION_4_0 = version(4, 0);

        private static final Version RESOURCE_VERSION_5_0 = version(5, 0);

        private final RequestHandler sessionInfoRequestHandler;

        private final RequestHandler logoutRequestHandler;

        /**
         * Stays null until sessionProperties is called; build then replaces null with an empty set
         * and adds entries to it.
         */
        private Set<String> sessionAttributes;

        /**
         * Has an effect only when at least one session property was set.
         */
        private boolean sessionCaching;

        /**
         * These three functions are null until build assigns them from the versioned variants
         * below.
         */
        private BiFunction<String, Boolean, ActionRequest, SessionException> sessionInfoRequest;

        private Function<JsonValue, Boolean, SessionException> validateSessionInfo;

        private Supplier<ActionRequest> logoutRequest;

        private final Clock clock;

        private boolean sessionIdleRefreshEnabled;

        private Duration sessionIdleRefreshInterval;

        /**
         * The version 3.0 request ignores the refresh flag and always uses the plain
         * getSessionInfo action.
         */
        private final BiFunction<String, Boolean, ActionRequest, SessionException> sessionInfoRequestV3 =
                (token, refresh) -> newActionRequest(ResourcePath.valueOf(SESSIONS_ENDPOINT), GET_SESSION_INFO_ACTION)
                        .setResourceVersion(RESOURCE_VERSION_3_0)
                        .setContent(json(object(field(TOKEN_ID_PARAM, token))));

        private final BiFunction<String, Boolean, ActionRequest, SessionException> sessionInfoRequestV4 =
                (token, refresh) -> refreshActionRequest(token, refresh, RESOURCE_VERSION_4_0);

        private final BiFunction<String, Boolean, ActionRequest, SessionException> sessionInfoRequestV5 =
                (token, refresh) -> refreshActionRequest(token, refresh, RESOURCE_VERSION_5_0);


        /**
         * Before AM 7.2.0 every response is accepted as a valid session.
         */
        private final Function<JsonValue, Boolean, SessionException> validateSessionInfoPreV5 =
                sessionInfo -> true;

        /**
         * A missing "valid" field is treated the same as false.
         */
        private final Function<JsonValue, Boolean, SessionException> validateSessionInfoV5 =
                sessionInfo -> sessionInfo.isDefined(VALID) && sessionInfo.get(VALID).asBoolean();

        private final Supplier<ActionRequest> logoutRequestV3 =
                () -> logoutRequest(RESOURCE_VERSION_3_0);

        private final Supplier<ActionRequest> logoutRequestV4 =
                () -> logoutRequest(RESOURCE_VERSION_4_0);

        private final Supplier<ActionRequest> logoutRequestV5 =
                () -> logoutRequest(RESOURCE_VERSION_5_0);

        Builder(final RequestHandler sessionInfoRequestHandler,
                final RequestHandler logoutRequestHandler,
                final Clock clock) {
            this.sessionInfoRequestHandler = requireNonNull(sessionInfoRequestHandler);
            this.logoutRequestHandler = requireNonNull(logoutRequestHandler);
            // No null check here; a null clock surfaces only when build constructs the service.
            this.clock = clock;
        }

        /**
         * Sets the Session properties expected to be found in the session-related JsonValue among the provided props.
         *
         * @param sessionProperties Set of strings representing the props expected to be found in the response.
         * @return The builder.
         */
        public Builder sessionProperties(final Set<String> sessionProperties) {
            // Each property is prefixed for the CREST field path, e.g. {"mail"} becomes
            // {"properties/mail"}.
            this.sessionAttributes = requireNonNull(sessionProperties)
                    .stream()
                    .map(property -> "properties/" + property)
                    .collect(Collectors.toSet());
            return this;
        }

        /**
         * Enables requesting the AM session caching parameter.
         *
         * @param sessionCaching Is the sessionCaching enabled or not.
         * @return The builder.
         */
        public Builder sessionCaching(final boolean sessionCaching) {
            this.sessionCaching = sessionCaching;
            return this;
        }

        /**
         * Enabled refreshing the session information by periodic retrievals.
         *
         * @param sessionIdleRefreshEnabled Is the session idle refresh enabled or not.
         * @return The builder.
         */
        public Builder sessionIdleRefreshEnabled(boolean sessionIdleRefreshEnabled) {
            this.sessionIdleRefreshEnabled = sessionIdleRefreshEnabled;
            return this;
        }

        /**
         * The interval after which the session idle refresh is triggered again.
         * A {@code null} interval is ignored.
         *
         * @param interval the interval between refreshes
         * @return The builder
         */
        public Builder sessionIdleRefreshInterval(Duration interval) {
            // Ignoring null keeps any earlier value; if refresh is enabled and no interval was
            // ever set, the service constructor throws.
            if (interval != null) {
                this.sessionIdleRefreshInterval = interval;
            }
            return this;
        }

        /**
         * Once all the information is provided, builds the SessionService.
         *
         * @param amVersion Am version from which the requests are built.
         * @return The SessionService.
         */
        public SessionService build(final AmVersion amVersion) {
            if (sessionAttributes == null) {
                sessionAttributes = new HashSet<>();
            }
            // With no properties requested, neither the session UID nor the key SessionInfo
            // attributes are added, e.g. an empty set yields a request with no fields.
            if (!sessionAttributes.isEmpty()) {
                if (sessionCaching) {
                    // The AM session UID is requested only when caching is on and properties were
                    // requested.
                    sessionAttributes.add("properties/" + AM_SESSION_UID_ATTRIBUTE);
                }
                sessionAttributes.addAll(SessionInfo.KEY_AM_SESSION_SESSIONINFO_ATTRIBUTES);
            }

            // AM 7.2.0 or later uses resource version 5.0 with the "valid" check; from 6.5.3 it
            // uses 4.0; anything older uses 3.0. Versions 4.0 and 5.0 support the idle-time reset
            // action.
            if (amVersion.is(greaterThanOrEqualTo(am(v(7, 2, 0))))) {
                sessionInfoRequest = sessionInfoRequestV5;
                validateSessionInfo = validateSessionInfoV5;
                logoutRequest = logoutRequestV5;
            } else if (amVersion.is(greaterThanOrEqualTo(am(v(6, 5, 3))))) {
                sessionInfoRequest = sessionInfoRequestV4;
                validateSessionInfo = validateSessionInfoPreV5;
                logoutRequest = logoutRequestV4;
            } else {
                sessionInfoRequest = sessionInfoRequestV3;
                validateSessionInfo = validateSessionInfoPreV5;
                logoutRequest = logoutRequestV3;
            }
            return new CrestSessionService(this);
        }

        private ActionRequest refreshActionRequest(String token, Boolean refresh, Version version) {
            // Only a TRUE flag selects the idle-time reset action; false or null falls back to the
            // plain getSessionInfo action.
            final ActionRequest actionRequest = TRUE.equals(refresh)
                    ? newActionRequest(ResourcePath.valueOf(SESSIONS_ENDPOINT), GET_SESSION_INFO_AND_RESET_IDLE_TIME_ACTION)
                    : newActionRequest(ResourcePath.valueOf(SESSIONS_ENDPOINT), GET_SESSION_INFO_ACTION);
            actionRequest.setResourceVersion(version)
                    .setContent(json(object(field(TOKEN_ID_PARAM, token))));
            return actionRequest;
        }

        private ActionRequest logoutRequest(Version version) {
            // The logout request carries only the action and version, with no body.
            return newActionRequest(ResourcePath.valueOf(SESSIONS_ENDPOINT), LOGOUT_ACTION)
                    .setResourceVersion(version);
        }
    }

}
