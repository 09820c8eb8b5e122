package org.braledex.openig.tools.am;

import static java.util.Collections.emptySet;
import static java.util.Objects.requireNonNull;
import static java.util.Optional.ofNullable;
import static java.util.concurrent.TimeUnit.MINUTES;
import static org.braledex.http.handler.Handlers.chainOf;
import static org.braledex.openig.tools.am.AmVersion.am;
import static org.braledex.openig.tools.am.Realm.ROOT_REALM;
import static org.braledex.openig.tools.am.Version.greaterThanOrEqualTo;
import static org.braledex.openig.tools.am.Version.lowerThan;
import static org.braledex.openig.tools.am.Version.v;
import static org.braledex.openig.tools.authentication.AuthenticatorAuthenticationService.createAgentAuthenticationService;
import static org.braledex.util.CloseSilentlyAsyncFunction.closeSilently;
import static org.braledex.util.promise.Promises.newResultPromise;
import static org.braledex.util.promise.Promises.when;

import com.github.benmanes.caffeine.cache.Caffeine;

import java.io.IOException;
import java.net.URI;
import java.time.Clock;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.http.header.AcceptApiVersionHeader;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.RequestHandler;
import org.braledex.json.resource.http.CrestHttp;
import org.braledex.openig.http.protocol.ResponseUtils;
import org.braledex.openig.tools.HeadlessAuthenticationFilter;
import org.braledex.openig.tools.InsertSsoTokenHeaderFilter;
import org.braledex.openig.tools.InvalidCallerTokenDetectionFilter;
import org.braledex.openig.tools.LifeCycle;
import org.braledex.openig.tools.authentication.AuthenticationException;
import org.braledex.openig.tools.authentication.AuthenticationService;
import org.braledex.openig.tools.authentication.SsoToken;
import org.braledex.openig.tools.authentication.chf.AsyncRefreshableSupplier;
import org.braledex.openig.tools.notifications.DisconnectionStrategy;
import org.braledex.openig.tools.notifications.NotificationService;
import org.braledex.openig.tools.notifications.ws.NotificationServiceImpl;
import org.braledex.openig.tools.notifications.ws.WebSocketClientProvider;
import org.braledex.openig.tools.session.CacheSessionService;
import org.braledex.openig.tools.session.CrestSessionService;
import org.braledex.openig.tools.session.SessionException;
import org.braledex.openig.tools.session.SessionService;
import org.braledex.secrets.GenericSecret;
import org.braledex.secrets.SecretReference;
import org.braledex.services.TransactionId;
import org.braledex.services.context.Context;
import org.braledex.services.context.RootContext;
import org.braledex.services.context.TransactionIdContext;
import org.braledex.util.AsyncFunction;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.generator.IdGenerator;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;
import org.braledex.util.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides services based on the BraleDex Access Management APIs. This currently
 * includes a UriService for assembling URIs as well as the ability to make
 * requests against services.
 *
 * An AmService is constructed by a {@link Builder} which is obtained by the static method
 * {@link AmService#discovery(URI, Realm, String, Version, String, SecretReference, Handler)}
 * effectively triggering a discovery of the AM servers. AmService can then be constructed as follow:
 *
 * <pre>
 * Builder discovered = AmService.discovery(baseUri, realm, cookieName, versionHint, agentId, secret, amHandler)
 *                               .discover(clock)
 *                               .getOrThrowIfInterrupted();
 *
 * AmService amService = discovered.notification(notificationsConfig)
 *                                 .sessionProperties(some)
 *                                 .sessionCache(caffeine, maximumTimeout, disconnectionStrategy)
 *                                 .build();
 *
 * // start the amService when needed
 * amService.start();
 * </pre>
 *
 * When an AmService is not required anymore, it should be stopped as follow:
 *
 * <pre>
 * amService.stop();
 * </pre>
 */
public final class AmService {

    private static final Logger logger = LoggerFactory.getLogger(AmService.class);

    /**
     * AM Version in case of discovery failing and uses the default one.
     * Must be of a version >= 6.0.
     */
    public static final AmVersion DEFAULT_AM_VERSION = AmVersion.am(Version.v(6));
    /**
     * This path is resolved against the primary realm's OAuth 2.0 endpoint by
     * defaultOidcJwkSetUri.
     */
    private static final String OIDC_JWK_SET_URI = "/connect/jwk_uri";

    /**
     * The AM cookie name.
     */
    private final String cookieName;

    /**
     * The AM version.
     * Example 6.3.0, 6.5.3, 7.0.0
     */
    private final AmVersion version;

    /**
     * The agent name used to authenticate on AM.
     */
    private final String agentId;

    /**
     * The handler to call AM.
     */
    private final Handler handler;

    /**
     * The primary UriService.
     */
    private final UriService uriService;

    /**
     * The Session service to get information on the AM session.
     */
    private final SessionService sessionService;

    /**
     * The NotificationService interface.
     */
    private final NotificationService notificationService;

    /**
     * An AsyncRefreshableSupplier in order to get an Ssotoken and authenticate on AM.
     */
    private final AsyncRefreshableSupplier<SsoToken, AuthenticationException> tokenProvider;

    /**
     * The headless authentication filter, to get an authenticated handler.
     */
    private final HeadlessAuthenticationFilter headlessAuthenticationFilter;

    /**
     * The UriService by realm.
     */
    private final Map<Realm, UriService> uriServices = new ConcurrentHashMap<>();

    /**
     * The session service is built here, when build() is called, through builder.sessionService().
     * Session cache, notification, properties and idle refresh settings given to the Builder after
     * build() have no effect on this instance.
     */
    private AmService(Builder builder) {
        version = builder.version;
        agentId = builder.agentId;
        handler = builder.amHandler;
        uriService = builder.uriService;
        cookieName = builder.cookieName;
        tokenProvider = builder.tokenProvider;
        notificationService = builder.notificationService;
        sessionService = builder.sessionService();
        headlessAuthenticationFilter = builder.headlessAuthenticationFilter;
    }

    /**
     * Get the primary handler that should be used to communicate with AM.
     *
     * @return the primary handler that should be used to communicate with AM.
     */
    public Handler getHandler() {
        return handler;
    }

    /**
     * Get the {@link NotificationService} if configured. Notifications are configured via
     * {@link Builder#notification}.
     * @return the {@link NotificationService}, if configured.
     */
    public Optional<NotificationService> getNotificationService() {
        return Optional.ofNullable(notificationService);
    }

    /**
     * Get the agents name used by AmService.
     *
     * @return the agents name used by AmService.
     */
    public String getAgentId() {
        return agentId;
    }

    /**
     * Start the sub services (ex: notification, session) if required.
     *
     * @return a promise of type Void, checked exception {@link Exception} which will be completed once all sub services
     *     have been started.
     */
    public Promise<Void, Exception> start() {
        // Both services start concurrently. The returned promise fails if either start fails.
        return when(startService(notificationService), startService(sessionService)).thenDiscardResult();
    }

    private Promise<Void, Exception> startService(Object service) {
        // A service that is not a LifeCycle counts as already started. Because instanceof is false
        // for null, an unconfigured notification service is a no-op.
        if (service instanceof LifeCycle) {
            return ((LifeCycle) service).start();
        }
        return Promises.newVoidResultPromise();
    }

    /**
     * Asynchronously stop the sub-services (ex: notification, token, session).
     *
     * @return a promise of type Void, unchecked exception {@link NeverThrowsException} which will be completed once all
     *    services have been stopped.
     */
    public Promise<Void, NeverThrowsException> stop() {
        // Shutdown order matters. Notifications stop first, then the agent session is logged out
        // through sessionService, and only then is the session service itself stopped, so the
        // logout can still use it. Each step resolves without failure, so a later step always runs
        // even when an earlier one went wrong.
        return silentlyStopService(notificationService, "notification")
                .thenAsync(ignored -> revokeAgentToken())
                .thenAsync(ignored -> silentlyStopService(sessionService, "session"))
                .thenAlways(() -> logger.trace("AM service stopped."));
    }

    /**
     * Only runtime exceptions from stop() are caught here. The returned promise cannot fail with a
     * checked exception, so shutdown proceeds past a failing service.
     */
    private Promise<Void, NeverThrowsException> silentlyStopService(Object service, String name) {
        if (service instanceof LifeCycle) {
            return ((LifeCycle) service).stop()
                    .thenCatchRuntimeException(e ->
                                                       logWarn("Failed to stop " + name + " service, continuing shutdown", e));
        }
        return Promises.newVoidResultPromise();
    }

    private Promise<Void, NeverThrowsException> revokeAgentToken() {
        // getWithoutRefresh avoids authenticating to AM only in order to log out. A failed
        // retrieval is logged and treated as having no token.
        return tokenProvider.getWithoutRefresh()
                .thenAsync(this::logOutAmAgentSession,
                           e -> Promises.newResultPromise(logWarn("AM token retrieval failed, no need to logout", e)))
                .thenCatchRuntimeException(e -> logWarn("Failed to revoke agent token, continuing shutdown", e));
    }

    /**
     * The method returns Void rather than void, so it can serve as the result of the failure
     * handlers that feed it.
     */
    private Void logWarn(String message, Throwable e) {
        logger.warn(message, e);
        return null;
    }

    private Promise<Void, NeverThrowsException> logOutAmAgentSession(SsoToken token) {
        // A null token means no agent session exists to revoke.
        if (token == null) {
            return Promises.newVoidResultPromise();
        }
        // Both checked and runtime logout failures are logged and swallowed, so the promise always
        // completes and shutdown continues.
        return sessionService.logout(txIdContext(), token.getValue())
                .<NeverThrowsException>thenCatch(e -> logWarn("AM logout failed, continuing shutdown", e))
                .thenCatchRuntimeException(e -> logWarn("AM logout failed, continuing shutdown", e));
    }

    /**
     * Get the agent realm used by AmService.
     *
     * @return the agent realm used by AmService.
     */
    public Realm getRealm() {
        return uriService.getRealm();
    }

    /**
     * Get the AM cookie name.
     *
     * @return the AM cookie name.
     */
    public String getCookieName() {
        return cookieName;
    }

    /**
     * Get the AM base URI.
     *
     * @return the AM base URI.
     */
    public URI getBaseUri() {
        return uriService.getBaseUri();
    }

    /**
     * Get the discovered AM version.
     *
     * @return the discovered AM version.
     */
    public Version getVersion() {
        return version;
    }

    /**
     * Return the handler that should be used to communicate with AM making sure that the agent authenticates on AM.
     *
     * @return the handler that should be used to communicate with AM making sure that the agent authenticates on AM.
     */
    public Handler getAuthenticatedHandler() {
        // Requests pass through the shared headless authentication filter before reaching the AM
        // handler.
        return chainOf(getHandler(), headlessAuthenticationFilter);
    }

    /**
     * Builds a new handler which will authenticate itself with AM.
     *
     * @param delegate the handler that will do the communication with AM.
     * @return a new handler which will authenticate itself with AM.
     */
    public Handler withHeadlessAuthentication(Handler delegate) {
        return chainOf(delegate, headlessAuthenticationFilter);
    }

    /**
     * Returns the SessionService built for the discovered AM version.
     *
     * @return the SessionService built for the discovered AM version.
     */
    public SessionService getSessionService() {
        return sessionService;
    }

    /**
     * Returns a TokenProvider for this AM instance.
     *
     * @return a TokenProvider for this AM instance.
     */
    public AsyncRefreshableSupplier<SsoToken, AuthenticationException> getTokenProvider() {
        return tokenProvider;
    }

    /**
     * Returns the JSON endpoint of the primary realm.
     *
     * @return the JSON endpoint of the primary realm.
     */
    public String json() {
        return uriService.json();
    }

    /**
     * Returns the given JSON endpoint of the primary realm.
     *
     * @param endpoint the JSON endpoint.
     * @return the given JSON endpoint of the primary realm.
     */
    public String json(String endpoint) {
        return uriService.json(endpoint);
    }

    /**
     * Returns the JSON endpoint URI of the primary realm.
     *
     * @return the JSON endpoint URI of the primary realm.
     */
    public URI jsonUri() {
        return uriService.jsonUri();
    }

    /**
     * Returns the given JSON endpoint URI of the primary realm.
     *
     * @param endpoint the JSON endpoint.
     * @return the given JSON endpoint URI of the primary realm.
     */
    public URI jsonUri(String endpoint) {
        return uriService.jsonUri(endpoint);
    }

    /**
     * Returns the given OAuth 2.0 endpoint of the primary realm.
     *
     * @param endpoint the OAuth 2.0 endpoint.
     * @return the given OAuth 2.0 endpoint of the primary realm.
     */
    public String oauth2(String endpoint) {
        return uriService.oauth2(endpoint);
    }

    /**
     * Returns the given OAuth 2.0 endpoint URI of the primary realm.
     *
     * @param endpoint the OAuth 2.0 endpoint.
     * @return the given OAuth 2.0 endpoint URI of the primary realm.
     */
    public URI oauth2Uri(String endpoint) {
        return uriService.oauth2Uri(endpoint);
    }

    /**
     * Returns the given UMA endpoint of the primary realm.
     *
     * @param endpoint the UMA endpoint.
     * @return the given UMA endpoint of the primary realm.
     */
    public String uma(String endpoint) {
        return uriService.uma(endpoint);
    }

    /**
     * Returns the STS endpoint of the primary realm.
     *
     * @return the STS endpoint of the primary realm.
     */
    public String sts() {
        return uriService.sts();
    }

    /**
     * Returns the given STS endpoint of the primary realm.
     *
     * @param endpoint the STS endpoint.
     * @return the given STS endpoint of the primary realm.
     */
    public String sts(String endpoint) {
        return uriService.sts(endpoint);
    }

    /**
     * Returns the given STS endpoint URI of the primary realm.
     *
     * @param endpoint the STS endpoint.
     * @return the given STS endpoint URI of the primary realm.
     */
    public URI stsUri(String endpoint) {
        return uriService.stsUri(endpoint);
    }

    /**
     * Returns the given UMA endpoint URI of the primary realm.
     *
     * @param endpoint the UMA endpoint.
     * @return the given UMA endpoint URI of the primary realm.
     */
    public URI umaUri(String endpoint) {
        return uriService.umaUri(endpoint);
    }

    /**
     * Returns the UriService for the given realm, creating it on first use.
     *
     * @param realm the realm, must not be {@code null}.
     * @return the UriService for the given realm.
     */
    public UriService uriService(Realm realm) {
        // One UriService is cached per realm. Each is built from the discovered version and the
        // primary base URI, and a null realm is rejected before the map is touched.
        return uriServices.computeIfAbsent(requireNonNull(realm),
                                           key -> createUriService(version, key, uriService.getBaseUri()));
    }

    /**
     * Returns the default OIDC JWK Set URI of the primary realm.
     *
     * @return the default OIDC JWK Set URI of the primary realm.
     */
    public URI defaultOidcJwkSetUri() {
        return oauth2Uri(OIDC_JWK_SET_URI);
    }

    /**
     * Create a new Discovery used to discover the AM servers. The following discovery process will be
     * triggered <pre>
     * Builder builder = AmService.discovery(baseUri, realm, cookieName, version, agentId, secret, amHandler).discover(clock);,
     * </pre>
     *
     * @param baseUri the base URI used by AM.
     * @param realm the realm to tell the discovery service what realm to use to start with.
     * @param cookieName the AM cookie name.
     * @param versionHint a {@link Version} hint.
     * @param agentId the agent name.
     * @param agentPassword the agent credential as a {@link SecretReference<GenericSecret>}.
     * @param amHandler handles requests to AM.
     * @return a new {@link Discovery}.
     */
    public static Discovery discovery(URI baseUri,
                                      Realm realm,
                                      String cookieName,
                                      Version versionHint,
                                      String agentId,
                                      SecretReference<GenericSecret> agentPassword,
                                      Handler amHandler) {
        return new Discovery(baseUri, realm, cookieName, versionHint, agentId, agentPassword, amHandler);
    }

    private static UriService createUriService(AmVersion version, Realm realm, URI baseUri) {
        // The realm normaliser depends on the AM version, so URIs for the same realm can differ
        // between versions.
        return new UriService(RealmNormalizer.select(version),
                              realm,
                              baseUri);
    }

    private static Context txIdContext() {
        // Each internal call to AM gets a fresh root context with a new transaction id.
        return new TransactionIdContext(new RootContext(), new TransactionId());
    }

    /**
     * The builder will be returned from {@link Discovery#discover(Clock)}.
     */
    public static final class Builder {

        private final Handler amHandler;
        private final Clock clock;
        private CacheConfiguration sessionCacheConfiguration;
        private final String agentId;
        private final String cookieName;
        private final AmVersion version;
        private final UriService uriService;
        private final UriService rootRealmUriService;
        private final AsyncRefreshableSupplier<SsoToken, AuthenticationException> tokenProvider;
        private final HeadlessAuthenticationFilter headlessAuthenticationFilter;
        private NotificationService notificationService;
        private SessionService sessionService;
        private Set<String> sessionProperties;
        private boolean sessionIdleRefreshEnabled = false;
        private Duration sessionIdleRefreshInterval = Duration.duration(5, MINUTES);

        /**
         * Creates a new Builder.
         *
         * @param amHandler the handler to make call to AM.
         * @param clock the clock used by the session services.
         * @param agentId the agent name to use for authentication against AM.
         * @param cookieName the agent cookie name.
         * @param version the AM version discover by {@link Discovery}.
         * @param uriService a {@link UriService} constructed during the discovery.
         * @param tokenProvider an {@link AsyncRefreshableSupplier} constructed during the discovery
         */
        @VisibleForTesting
        public Builder(Handler amHandler,
                       Clock clock,
                       String agentId,
                       String cookieName,
                       AmVersion version,
                       UriService uriService,
                       AsyncRefreshableSupplier<SsoToken, AuthenticationException> tokenProvider) {

            this.amHandler = requireNonNull(amHandler);
            this.clock = requireNonNull(clock);
            this.agentId = requireNonNull(agentId);
            this.cookieName = requireNonNull(cookieName);
            this.version = requireNonNull(version);
            this.uriService = requireNonNull(uriService);
            this.tokenProvider = requireNonNull(tokenProvider);
            // Session info and logout requests always target the root realm's JSON endpoint,
            // whatever realm the agent was discovered in.
            this.rootRealmUriService = createUriService(version, ROOT_REALM, uriService.getBaseUri());
            this.headlessAuthenticationFilter = new HeadlessAuthenticationFilter(cookieName, tokenProvider);
        }

        /**
         * Set the session idle refresh parameters used by the {@link SessionService}.
         * @param enabled should the idle timeout of refreshes sessions be reset.
         * @param interval the interval after a session has been refreshes will be refreshed again.
         * @return this {@link Builder}.
         */
        public Builder sessionIdleRefresh(boolean enabled, Duration interval) {
            sessionIdleRefreshEnabled = enabled;
            // A null interval keeps the current value, which is five minutes unless set earlier.
            ofNullable(interval).ifPresent(duration -> sessionIdleRefreshInterval = duration);
            return this;
        }

        /**
         * Set cache configuration, if a session cache is required.
         *
         * @param caffeine the cache configuration to apply.
         * @param maximumTimeout the maximum timeout of the cached sessions.
         * @param disconnectionStrategy a {@link DisconnectionStrategy}.
         * @return this {@link Builder}.
         */
        public Builder sessionCache(Caffeine<Object, Object> caffeine,
                                    Duration maximumTimeout,
                                    DisconnectionStrategy disconnectionStrategy) {
            sessionCacheConfiguration = new CacheConfiguration(caffeine, maximumTimeout, disconnectionStrategy);
            return this;
        }

        /**
         * Set the session service using {@link CrestSessionService} if no cache config is set using {@link
         * Builder#sessionCache(Caffeine, Duration, DisconnectionStrategy)} or {@link CacheSessionService} if the cache
         * configuration is set.
         *
         * @return the SessionService.
         * @see CacheSessionService
         * @see CrestSessionService
         */
        SessionService sessionService() {
            // The session service is built at most once and then reused. A service injected
            // through sessionService(SessionService) skips construction entirely, including the
            // cache wrapping.
            if (sessionService == null) {
                // Idle refresh is still passed on below 6.5.3. The unsupported combination is only
                // logged, not rejected.
                if (sessionIdleRefreshEnabled && version.is(lowerThan(am(v(6, 5, 3))))) {
                    logger.warn("sessionIdleRefresh is only supported with AM version 6.5.3 and above, the configured AM version is: {}", version);
                }
                sessionService = CrestSessionService.builder(sessionInfoRequestHandler(), logoutRequestHandler(), clock)
                                       .sessionProperties(sessionProperties())
                                       .sessionCaching(sessionCachingIsEnabled())
                                       .sessionIdleRefreshEnabled(sessionIdleRefreshEnabled)
                                       .sessionIdleRefreshInterval(sessionIdleRefreshInterval.toJavaDuration())
                                       .build(version);
                if (sessionCachingIsEnabled()) {
                    // The caching wrapper decorates the CREST service and receives
                    // notificationService as it stands, which is null unless notification() or
                    // notificationService() ran before this point.
                    sessionService = new CacheSessionService(sessionService,
                                                             notificationService,
                                                             sessionNotificationTopic(version),
                                                             sessionCacheConfiguration.caffeine,
                                                             IdGenerator.DEFAULT::generate,
                                                             clock,
                                                             sessionCacheConfiguration.maximumTimeout,
                                                             sessionCacheConfiguration.disconnectionStrategy,
                                                             sessionIdleRefreshEnabled);
                }
            }
            return sessionService;
        }

        /**
         * Determine the session notification topic name used by AM server.
         *
         * @param version the AM version discovered at startup or set manually within the configuration.
         * @return the session notification topic name used by AM server depending on the discovered or hinted version.
         */
        @VisibleForTesting
        static String sessionNotificationTopic(AmVersion version) {
            // Versions below 7.3.0 use the original topic. For example, 7.2.1 gives
            // "/agent/session", while 7.3.0 and later give "/agent/session.v2".
            return version.is(lowerThan(am(v(7, 3, 0)))) ? "/agent/session" : "/agent/session.v2";
        }

        private RequestHandler sessionInfoRequestHandler() {
            return CrestHttp.newRequestHandler(chainOf(amHandler, sessionInfoRequestFilter()),
                                               rootRealmUriService.jsonUri());
        }

        /**
         * Return a new filter in charge of detecting invalid tokens depending on AM version.
         *
         * @return a new filter in charge of detecting invalid tokens.
         */
        @VisibleForTesting
        Filter sessionInfoRequestFilter() {
            // From AM 7.2, use a filter that automatically re-authenticates:
            if (version.is(greaterThanOrEqualTo(am(v(7, 2))))) {
                return headlessAuthenticationFilter;
            }

            // Otherwise, use a filter that just detects invalid tokens:
            return InvalidCallerTokenDetectionFilter.sessionInfoDetectionFilter(cookieName, tokenProvider);
        }

        private RequestHandler logoutRequestHandler() {
            // Logout calls only insert an SSO token header named by the cookie name. Unlike
            // session info calls, they do not authenticate the agent.
            return CrestHttp.newRequestHandler(chainOf(amHandler, new InsertSsoTokenHeaderFilter(cookieName)),
                                               rootRealmUriService.jsonUri());
        }

        private boolean sessionCachingIsEnabled() {
            // Caching requires both a configuration and a non-null Caffeine, so sessionCache(null,
            // ...) leaves caching disabled.
            return sessionCacheConfiguration != null && sessionCacheConfiguration.caffeine != null;
        }

        /**
         * Set the session service, only used by the tests.
         *
         * @param sessionService inject the session service during tests.
         * @return this {@link Builder}.
         */
        @VisibleForTesting
        public Builder sessionService(SessionService sessionService) {
            this.sessionService = sessionService;
            return this;
        }

        /**
         * Set a set of session properties that should be fetched from AM.
         *
         * @param sessionProperties Set of session properties property, e.g. "UserId"
         * @return this {@link Builder}.
         */
        public Builder sessionProperties(Set<String> sessionProperties) {
            this.sessionProperties = sessionProperties;
            return this;
        }

        /**
         * Return the configured session properties, or an empty set if none were set.
         * @return the configured session properties, or an empty set if none were set.
         */
        Set<String> sessionProperties() {
            // The empty set is stored, so later calls return the same instance.
            if (sessionProperties == null) {
                sessionProperties = emptySet();
            }
            return sessionProperties;
        }

        /**
         * Create the notification service if notifications are enabled. It will blocks until the token provider can
         * provide a token.
         *
         * @param config the {@link NotificationsConfig} used to create the notification service.
         * @return this {@link Builder}.
         */
        public Builder notification(NotificationsConfig config) {
            WebSocketClientProvider clientProvider = config.clientProvider;
            try {
                // Blocks until a token can be obtained.
                tokenProvider.get(txIdContext()).getOrThrowIfInterrupted();
                // The notifications socket uses the agent realm's URI service, not the root realm
                // one.
                URI notificationsUri = uriService.websocketUri("notifications");
                notificationService = new NotificationServiceImpl(clientProvider.newClient(
                        config.tlsOptions,
                        config.proxyOptions,
                        config.connectionTimeout,
                        config.idleTimeout,
                        config.vertxConfig),
                                                                  notificationsUri,
                                                                  cookieName,
                                                                  tokenProvider,
                                                                  config.reconnectDelay,
                                                                  config.initialConnectionAttempts,
                                                                  config.heartbeatInterval,
                                                                  config.heartbeatExecutorService,
                                                                  config.renewalDelay);
                return this;
            } catch (AuthenticationException | IOException e) {
                // Callers see a single unchecked failure whether authentication or client creation
                // failed.
                throw new IllegalStateException("Unable to start notification service", e);
            }
        }

        /**
         * Set the notification service, only used by the tests.
         *
         * @param notificationService inject the notification service during tests.
         * @return this {@link Builder}.
         */
        @VisibleForTesting
        public Builder notificationService(NotificationService notificationService) {
            // Unlike notification(), this injects a ready service and never contacts AM.
            this.notificationService = requireNonNull(notificationService);
            return this;
        }

        /**
         * Construct a new AmService using this builder.
         *
         * @return a new AmService using this builder.
         */
        public AmService build() {
            return new AmService(this);
        }

        /**
         * Convenience method for {@link AmService} tests.
         *
         * @return the AM cookie name.
         */
        @VisibleForTesting
        String cookieName() {
            return cookieName;
        }

        /**
         * Convenience method for {@link AmService} tests.
         *
         * @return the primary {@link UriService}.
         */
        @VisibleForTesting
        UriService uriService() {
            return uriService;
        }

        /**
         * Convenience method for {@link AmService} tests.
         *
         * @return the AM version discovery and/or set to the builder.
         */
        @VisibleForTesting
        AmVersion version() {
            return version;
        }

        private record CacheConfiguration(Caffeine<Object, Object> caffeine,
                                          Duration maximumTimeout,
                                          DisconnectionStrategy disconnectionStrategy) {
        }
    }

    /**
     * This is returned from {@link #discovery(URI, Realm, String, Version, String, SecretReference, Handler)} method.
     */
    public static final class Discovery {

        /**
         * The protocol version is left null, so only the resource API version is requested.
         */
        private static final AcceptApiVersionHeader ACCEPT_VERSION_1_0 =
                new AcceptApiVersionHeader(null, org.braledex.http.routing.Version.version(1));
        private static final AcceptApiVersionHeader ACCEPT_VERSION_1_1 =
                new AcceptApiVersionHeader(null, org.braledex.http.routing.Version.version(1, 1));

        private String cookieName;

        private final URI baseUri;
        private final Handler amHandler;
        private final AmVersion guessedAmVersion;
        private final AmVersion versionHint;
        private final SecretReference<GenericSecret> agentPassword;
        private final String agentId;
        private final Realm realm;
        UriService uriServiceDiscovery;
        AsyncRefreshableSupplier<SsoToken, AuthenticationException> tokenProviderDiscovery;

        private Discovery(URI baseUri,
                          Realm realm,
                          String cookieName,
                          Version versionHint,
                          String agentId,
                          SecretReference<GenericSecret> agentPassword,
                          Handler amHandler) {
            this.baseUri = requireNonNull(baseUri);
            // A null realm means the root realm.
            this.realm = (realm == null) ? ROOT_REALM : realm;
            this.cookieName = cookieName;
            // With no hint, discovery starts from DEFAULT_AM_VERSION. This guessed version only
            // shapes the URIs and the authentication used to reach AM before the real version is
            // known.
            this.versionHint = versionHint == null ? null : am(versionHint);
            this.guessedAmVersion = this.versionHint == null ? DEFAULT_AM_VERSION : this.versionHint;
            this.agentId = requireNonNull(agentId);
            this.agentPassword = requireNonNull(agentPassword);
            this.amHandler = requireNonNull(amHandler);
            this.uriServiceDiscovery = createUriService(guessedAmVersion, this.realm, baseUri);
            this.tokenProviderDiscovery = createTokenProvider(
                    createAgentAuthenticationService(amHandler,
                                                     uriServiceDiscovery.jsonUri("authenticate"),
                                                     guessedAmVersion));
        }

        /**
         * Starts the discovery for the AM deployment, where the cookie name and version are collected
         * from the AM server. If the cookie name has already been provided, it will not be re-discovered.
         *
         * The discovered cookie name is stored in this Discovery instance, so the same instance
         * must be used to generate an AmService.
         *
         * @param clock the clock given to the created {@link Builder}.
         * @return a new promise containing the new discovered fields.
         */
        public Promise<Builder, NeverThrowsException> discover(Clock clock) {
            // The cookie name is fetched only when none was supplied. The discovered value is
            // written back to this instance, which is why the field is not final and why the same
            // Discovery must produce the Builder.
            Promise<String, NeverThrowsException> promise = (cookieName == null)
                ? lookupCookieName().thenOnResult(amCookieName -> cookieName = amCookieName)
                : newResultPromise(null);

            // The version lookup must run after the cookie name is known, because queryAm sends
            // the agent token in a header named by cookieName. Reversing these steps would send
            // the token under a null header name whenever no cookie name was configured.
            return promise.thenAsync(ignored -> lookupAmVersion())
                          .then(realAmVersion -> toBuilder(realAmVersion, clock));
        }

        private Builder toBuilder(AmVersion realAmVersion, Clock clock) {
            UriService uriService;
            AsyncRefreshableSupplier<SsoToken, AuthenticationException> tokenProvider;
            // When discovery confirms the guessed version, the URI service and token provider made
            // during discovery are kept, along with any token they already hold. Otherwise both
            // are rebuilt so that realm normalisation and the authenticate endpoint match the real
            // version.
            if (guessedAmVersion.equals(realAmVersion)) {
                uriService = this.uriServiceDiscovery;
                tokenProvider = this.tokenProviderDiscovery;
            } else {
                uriService = createUriService(realAmVersion, realm, baseUri);
                tokenProvider = createTokenProvider(createAgentAuthenticationService(
                        amHandler,
                        uriService.jsonUri("authenticate"),
                        realAmVersion));
            }

            // The minimum-version check runs on the version actually chosen. The default fallback
            // is 6 and passes, but a hint below 6 used as a fallback, or a discovered version
            // below 6, ends discovery with this exception.
            if (realAmVersion.is(lowerThan(v(6)))) {
                throw new IllegalStateException("AM version 6 is the minimum supported version.");
            }

            return new Builder(amHandler,
                               clock,
                               agentId,
                               cookieName,
                               realAmVersion,
                               uriService,
                               tokenProvider);
        }

        private Promise<String, NeverThrowsException> lookupCookieName() {
            return serverInfo()
                    .then(serverInfo -> {
                        String amCookieName = serverInfo.get("cookieName").asString();
                        logger.info("Discovered AM cookie name is: {}", amCookieName);
                        return amCookieName;
                    });
        }

        private Promise<JsonValue, NeverThrowsException> serverInfo() {
            Request request = new Request()
                                      .setMethod("GET")
                                      .setUri(uriServiceDiscovery.jsonUri("/serverinfo/*"));
            request
                    .getHeaders()
                    .add(ACCEPT_VERSION_1_1);

            // closeSilently closes the response once it has been read, and the request is closed
            // whatever the outcome.
            return amHandler.handle(txIdContext(), request)
                            .thenAsync(closeSilently(response -> readResponse("/serverinfo/*", response)))
                            .thenAlways(request::close);
        }

        private Promise<JsonValue, NeverThrowsException> readResponse(String endpoint, Response response) {
            // Only a 2xx response is parsed. A JSON parse error is rethrown as a RuntimeException
            // and a non-2xx status becomes an IllegalStateException, so callers see every failure
            // as a runtime exception.
            if (response.getStatus().isSuccessful()) {
                return response.getEntity()
                        .getJsonAsync()
                        .then(JsonValue::json, this::wrapInRuntimeException);
            }
            return ResponseUtils.newIllegalStateExceptionPromise("Unsuccessful request to AM endpoint '"
                                                                         + endpoint
                                                                         + "': "
                                                                         + response.getStatus());
        }

        /**
         * The generic return type lets this fit wherever a value-producing failure function is
         * expected, but it never returns normally.
         */
        private <T> T wrapInRuntimeException(Exception e) {
            throw new RuntimeException(e);
        }

        /**
         * Get the real AM version of the AM instances using /json/serverinfo/version.
         *
         * @return the {@link AmVersion} retrieve remotely from AM.
         */
        private Promise<AmVersion, NeverThrowsException> lookupAmVersion() {
            // Any runtime failure becomes a fallback version instead of a failed discovery. This
            // covers authentication, a non-2xx status, unreadable JSON, or a missing or unparsable
            // "version" field.
            return serverInfoVersion()
                    .then(json -> am(Version.of(json.get("version").asString())))
                    .thenOnResult(this::logOnVersionSuccessfullyRetrieved)
                    .thenCatchRuntimeException(this::fallbackAmVersion);
        }

        private Promise<JsonValue, NeverThrowsException> serverInfoVersion() {
            Request request = new Request()
                                      .setMethod("GET")
                                      .setUri(uriServiceDiscovery.jsonUri("/serverinfo/version"));
            request
                    .getHeaders()
                    .add(ACCEPT_VERSION_1_0);
            Context context = txIdContext();
            // An authentication failure is rethrown as a RuntimeException. That lets it reach the
            // fallback in lookupAmVersion like any other failure.
            return tokenProviderDiscovery.get(context)
                    .thenAsync(ssoToken -> queryAm(ssoToken, context, request), this::wrapInRuntimeException)
                    .thenAsync(closeSilently(response -> readResponse("/serverinfo/version", response)))
                    .thenAlways(request::close);
        }

        private void logOnVersionSuccessfullyRetrieved(AmVersion amVersion) {
            logger.info("Discovered AM version is : '{}'", amVersion);
            // The discovered version always wins over the configured hint. A warning is logged
            // only when both exist and differ.
            if (versionHint != null && !versionHint.equals(amVersion)) {
                logger.warn("Using discovered AM version '{}', rather than configured value '{}'",
                            amVersion, versionHint);
            }
        }

        private AmVersion fallbackAmVersion(RuntimeException re) {
            logger.warn("Unable to get the AM version from AM endpoint", re);

            // Without a hint, the default of 6.0 is used, so version-dependent behaviour such as
            // the notification topic and the session info filter follows 6.0.
            if (versionHint != null) {
                logger.info("Using the AM version set in the configuration instead : '{}'", versionHint);
                return versionHint;
            } else {
                logger.warn("The AM version should be set in order to have accurate deprecation warnings."
                                    + " Using the default AM version instead : '{}'", DEFAULT_AM_VERSION);
            }
            return DEFAULT_AM_VERSION;
        }

        // TODO: it's a slight simplification, it does not deal with token expiring while doing this call
        private Promise<Response, NeverThrowsException> queryAm(SsoToken ssoToken, Context context, Request request) {
            // put replaces any header already present under this name, so retrying with the same
            // request does not stack tokens.
            request.getHeaders().put(cookieName, ssoToken.getValue());
            return amHandler.handle(context, request);
        }

        private AsyncRefreshableSupplier<SsoToken, AuthenticationException> createTokenProvider(
                final AuthenticationService authenticationService) {
            // The agent id and password are bound here, and every authentication the supplier
            // triggers reuses them.
            AsyncFunction<Context, SsoToken, AuthenticationException> provider = context ->
                    authenticationService.authenticate(context, agentId, agentPassword);
            return new AsyncRefreshableSupplier<>(provider);
        }

    }

}
