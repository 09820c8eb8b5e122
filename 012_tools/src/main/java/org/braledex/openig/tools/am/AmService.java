package org.braledex.openig.tools.am;

import com.github.benmanes.caffeine.cache.Caffeine;

import java.io.IOException;
import java.net.URI;
import java.time.Clock;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.braledex.http.Handler;
import org.braledex.http.handler.Handlers;
import org.braledex.http.protocol.Request;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.RequestHandler;
import org.braledex.json.resource.http.CrestHttp;
import org.braledex.openig.tools.ClientTlsOptions;
import org.braledex.openig.tools.HeadlessAuthenticationFilter;
import org.braledex.openig.tools.InsertSsoTokenHeaderFilter;
import org.braledex.openig.tools.LifeCycle;
import org.braledex.openig.tools.authentication.AuthenticationException;
import org.braledex.openig.tools.authentication.AuthenticationService;
import org.braledex.openig.tools.authentication.SsoToken;
import org.braledex.openig.tools.authentication.chf.AgentAuthenticationService;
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
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.SecretReference;
import org.braledex.services.context.Context;
import org.braledex.services.context.RootContext;
import org.braledex.util.AsyncFunction;
import org.braledex.util.Reject;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.generator.IdGenerator;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;
import org.braledex.util.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AM service.
 */
public final class AmService {

    private static final Logger logger = LoggerFactory.getLogger(AmService.class);

    /**
     * Default AM cookie name.
     */
    public static final String DEFAULT_COOKIE_NAME = "iPlanetDirectoryPro";

    /**
     * Default AM version.
     */
    public static final AmVersion DEFAULT_AM_VERSION = AmVersion.am(Version.v(5));

    private final Realm realm;
    private final String cookieName;
    private final AmVersion version;
    private final String agentId;
    private final SecretReference<GenericSecret> agentPassword;

    private final Handler handler;
    private final Clock clock;
    private final UriService uriService;

    /**
     * One supplier of the agent's SSO token, shared by the headless filter, the notification
     * service and stop().
     */
    private final AsyncRefreshableSupplier<SsoToken, AuthenticationException> tokenProvider;
    private final SessionService sessionService;
    private final AuthenticationService authenticationService;
    private final NotificationService notificationService;
    private final HeadlessAuthenticationFilter headlessAuthenticationFilter;
    /**
     * Per-realm cache filled by uriService(Realm).
     */
    private final Map<Realm, UriService> uriServices = new ConcurrentHashMap<>();

    /**
     * Creates a builder for an AM service without attributes found in the already existing instance.
     *
     * @param baseUri
     *            The base URI to AM deployment.
     * @param amHandler
     *            the handler to use to send requests to AM
     * @param clock
     *            the system clock
     * @param agentId
     *            the ID of the AM agent
     * @param agentPassword
     *            a reference to the password of the AM agent
     *
     * @return a builder for an AM service
     */
    public static Builder builder(final URI baseUri, final Handler amHandler, final Clock clock,
            final String agentId, final SecretReference<GenericSecret> agentPassword) {
        return new Builder(baseUri, amHandler, clock, agentId, agentPassword);
    }

    /**
     * Creates a builder for an AM service with attributes found in the already existing one.
     *
     * @param amService the original AM service whose attributes will be copied
     * @return a builder for an AM service
     */
    public static Builder builder(final AmService amService) {
        // Copies only realm, cookie name and version. Because the cookie name is copied, no
        // serverinfo lookup happens. Notification, caching, idle-refresh and TLS settings fall
        // back to builder defaults, and all services are created again.
        return new Builder(amService.getBaseUri(), amService.getHandler(), amService.clock, amService.agentId,
                amService.agentPassword)
                .realm(amService.getRealm())
                .cookieName(amService.getCookieName())
                .version(amService.getVersion());
    }

    /**
     * Assignment order matters. The handler and uriService must be set before lookupCookieName
     * runs, because it uses both. The cookie name must be resolved before the session,
     * notification and filter collaborators are built, because they all take it.
     */
    private AmService(Builder builder) {
        this.realm = builder.realm;
        this.version = builder.version;
        this.agentId = builder.agentId;
        this.agentPassword = builder.agentPassword;

        this.handler = builder.amHandler;
        this.uriService = builder.uriService();
        // A null cookie name makes construction block on a request to AM's serverinfo endpoint.
        this.cookieName = builder.cookieName == null ? lookupCookieName() : builder.cookieName;
        this.tokenProvider = builder.tokenProvider();
        // When caching is enabled, this call already creates the notification service. The builder
        // keeps that instance, so the next notificationService call returns the same object rather
        // than opening a second connection.
        this.sessionService = builder.sessionService(cookieName);
        this.authenticationService = builder.authenticationService();
        this.notificationService = builder.notificationService(cookieName);
        this.headlessAuthenticationFilter = builder.headlessAuthenticationFilter(cookieName);
        this.clock = builder.clock;
    }

    /**
     * Look up the cookie name to use for sessions in AM.
     *
     * @return cookie name from AM
     * @throws IllegalStateException if the cookie name cannot be retrieved
     */
    private String lookupCookieName() {
        try {
            // Blocks the constructing thread until AM answers.
            return serverInfo()
                .then(serverInfo -> {
                    String cookieName = serverInfo.get("cookieName").asString();
                    logger.info("Discovered AM cookie name is: {}", cookieName);
                    return cookieName;
                })
                .getOrThrow();
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up still see the interruption.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Unable to get the cookie name from AM", e);
        }
    }

    /**
     * Retrieves the AM serverinfo.
     *
     * @return promise of server info json
     * @throws RuntimeException when the response is not successful, or there is I/O failure
     */
    private Promise<JsonValue, NeverThrowsException> serverInfo() {
        Request serverInfoRequest = new Request()
                .setMethod("GET")
                .setUri(uriService.jsonUri("/serverinfo/*"));
        // Sent through the plain AM handler with a RootContext, so no SSO token is added.
        return handler.handle(new RootContext(), serverInfoRequest)
            .then(response -> {
                // Only a successful status is parsed. Any other status, or a body that cannot be
                // read as JSON, becomes a RuntimeException.
                if (response.getStatus().isSuccessful()) {
                    try {
                        return new JsonValue(response.getEntity().getJson());
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }

                throw new RuntimeException("Unsuccessful request to AM endpoint '/serverinfo/*'");
            });
    }

    public Handler getHandler() {
        return handler;
    }

    public AuthenticationService getAuthenticationService() {
        return authenticationService;
    }

    /**
     * Empty when notifications are disabled or AM is older than 5.
     */
    public Optional<NotificationService> getNotificationService() {
        return Optional.ofNullable(notificationService);
    }

    public String getAgentId() {
        return agentId;
    }

    /**
     * Starts the AM service.
     *
     * @throws Exception when the notification or session service fails to start
     */
    public void start() throws Exception {
        // The notification service is started first, because a caching session service may have
        // been built with it as a collaborator.
        if (notificationService instanceof LifeCycle) {
            ((LifeCycle) notificationService).start();
        }
        if (sessionService instanceof LifeCycle) {
            ((LifeCycle) sessionService).start();
        }
    }

    /**
     * Stops the AM service and logout the current session.
     */
    public void stop() {
        // Asynchronous: this returns before the logout completes. If no agent token can be
        // obtained, a SessionException is produced instead. thenAlways stops both services
        // whichever way the logout ends.
        Context context = new RootContext();
        tokenProvider.get(context)
                .then(SsoToken::getValue)
                .thenAsync(ssoTokenValue -> sessionService.logout(context, ssoTokenValue),
                        e -> Promises.newExceptionPromise(new SessionException("Authentication Exception", e)))
                .thenAlways(() -> {
                    if (notificationService instanceof LifeCycle) {
                        ((LifeCycle) notificationService).stop();
                    }
                    if (sessionService instanceof LifeCycle) {
                        ((LifeCycle) sessionService).stop();
                    }
                });
    }

    public Realm getRealm() {
        return realm;
    }

    public String getCookieName() {
        return cookieName;
    }

    public URI getBaseUri() {
        return uriService.getBaseUri();
    }

    public Version getVersion() {
        return version;
    }

    /**
     * The headless filter runs before the handler and adds the agent's SSO token under the cookie
     * name.
     */
    public Handler getAuthenticatedHandler() {
        return Handlers.chainOf(getHandler(), headlessAuthenticationFilter);
    }

    public Handler withHeadlessAuthentication(Handler handler) {
        return Handlers.chainOf(handler, headlessAuthenticationFilter);
    }

    public SessionService getSessionService() {
        return sessionService;
    }

    public AsyncRefreshableSupplier<SsoToken, AuthenticationException> getTokenProvider() {
        return tokenProvider;
    }

    /**
     * Shortcut for the {@literal json} virtual host (aka origin).
     *
     * @return the host as an URI
     */
    public String json() {
        return uriService.json();
    }

    /**
     * Shortcut for the {@literal json} virtual host (aka origin) associated to an {@code endpoint}.
     *
     * @param endpoint the current endpoint or path
     * @return the endpoint associated to the {@literal json} host as an URI
     */
    public String json(final String endpoint) {
        return uriService.json(endpoint);
    }

    /**
     * Shortcut for the {@literal json} virtual host (aka origin).
     *
     * @return the host as an URI for the current realm
     */
    public URI jsonUri() {
        return uriService.jsonUri();
    }

    /**
     * Shortcut for the {@literal json} virtual host (aka origin) associated to an {@code endpoint}.
     *
     * @param endpoint the current endpoint or path
     * @return the endpoint associated to the {@literal json} host as an URI for the current realm
     */
    public URI jsonUri(final String endpoint) {
        return uriService.jsonUri(endpoint);
    }

    /**
     * Shortcut for the {@literal oauth2} virtual host (aka origin) associated to an {@code endpoint}.
     *
     * @param endpoint the current endpoint or path
     * @return the endpoint associated to the {@literal oauth2} host as an URI
     */
    public String oauth2(final String endpoint) {
        return uriService.oauth2(endpoint);
    }

    /**
     * Shortcut for the {@literal oauth2} virtual host (aka origin) associated to an {@code endpoint}.
     *
     * @param endpoint the current endpoint or path
     * @return the endpoint associated to the {@literal oauth2} host as an URI for the current realm
     */
    public URI oauth2Uri(final String endpoint) {
        return uriService.oauth2Uri(endpoint);
    }

    /**
     * Shortcut for the {@literal uma} virtual host (aka origin) associated to an {@code endpoint}.
     *
     * @param endpoint the current endpoint or path
     * @return the endpoint associated to the {@literal uma} host as an URI
     */
    public String uma(String endpoint) {
        return uriService.uma(endpoint);
    }

    /**
     * Shortcut for the {@literal sts} virtual host (aka origin).
     *
     * @return the host as an URI
     */
    public String sts() {
        return uriService.sts();
    }

    /**
     * Shortcut for the {@literal sts} virtual host (aka origin) associated to an {@code endpoint}.
     *
     * @param endpoint the current endpoint or path
     * @return the endpoint associated to the {@literal sts} host as an URI
     */
    public String sts(final String endpoint) {
        return uriService.sts(endpoint);
    }

    /**
     * Shortcut for the {@literal sts} virtual host (aka origin) associated to an {@code endpoint}.
     *
     * @param endpoint the current endpoint or path
     * @return the endpoint associated to the {@literal sts} host as an URI
     */
    public URI stsUri(final String endpoint) {
        return uriService.stsUri(endpoint);
    }

    /**
     * Shortcut for the {@literal uma} virtual host (aka origin) associated to an {@code endpoint}.
     *
     * @param endpoint the current endpoint or path
     * @return the endpoint associated to the {@literal uma} host as an URI
     */
    public URI umaUri(final String endpoint) {
        return uriService.umaUri(endpoint);
    }

    /**
     * Returns a cached {@link UriService} for a given realm.
     *
     * @param realm the realm
     * @return a {@link UriService} for that realm.
     */
    public UriService uriService(Realm realm) {
        // computeIfAbsent keeps one UriService per realm even under concurrent calls. A null realm
        // is rejected. Each entry uses this service's version and base URI, not its configured
        // realm.
        return uriServices.computeIfAbsent(Reject.checkNotNull(realm),
                                           r -> new UriService(RealmNormalizer.select(version), r,
                                                               uriService.getBaseUri()));
    }

    /**
     * Builders to create {@link AmService} instances.
     */
    public static final class Builder {

        private final URI baseUri;
        private final Handler amHandler;
        private final Clock clock;
        private final String agentId;
        private final SecretReference<GenericSecret> agentPassword;

        /**
         * Defaults: root realm, AM 5, notifications on with a 5-second reconnect delay, idle
         * refresh off with a 5-minute interval.
         */
        private Realm realm = Realm.ROOT_REALM;
        private String cookieName;
        private AmVersion version = DEFAULT_AM_VERSION;
        private UriService uriService;
        private AsyncRefreshableSupplier<SsoToken, AuthenticationException> tokenProvider;
        private AuthenticationService authenticationService;
        private NotificationService notificationService;
        private WebSocketClientProvider notificationClientProvider;
        private SessionService sessionService;

        private Set<String> sessionProperties;
        private HeadlessAuthenticationFilter headlessAuthenticationFilter;

        private boolean notificationsEnabled = true;
        private Duration reconnectDelay = Duration.duration(5, TimeUnit.SECONDS);
        private boolean sessionIdleRefreshEnabled = false;
        private Duration sessionIdleRefreshInterval = Duration.duration(5, TimeUnit.MINUTES);
        private CacheConfiguration sessionCacheConfiguration;

        private ClientTlsOptions tlsOptions;

        /**
         * Required values are rejected when null, before any service is built.
         */
        Builder(URI baseUri, Handler amHandler, Clock clock, String agentId,
                SecretReference<GenericSecret> agentPassword) {
            this.baseUri = Reject.checkNotNull(baseUri);
            this.amHandler = Reject.checkNotNull(amHandler);
            this.clock = Reject.checkNotNull(clock);
            this.agentId = Reject.checkNotNull(agentId);
            this.agentPassword = Reject.checkNotNull(agentPassword);
        }

        /**
         * Set the configuration's realm attribute of the builder.
         *
         * @param realm the realm string
         * @return The builder.
         */
        public Builder realm(final String realm) {
            // Null, empty, "/", "root" and "/root" all give the root realm. An unparseable name
            // throws IllegalArgumentException.
            return realm(Realm.parseRealm(realm));
        }

        /**
         * Set the realm of the builder.
         *
         * @param realm the parsed realm
         * @return The builder.
         */
        public Builder realm(final Realm realm) {
            // Null maps to the root realm.
            this.realm = realm == null ? Realm.ROOT_REALM : realm;
            return this;
        }

        /**
         * Set the cookie name to use for AM requests.
         * If the cookie name is not set, then the AM service will look up the cookie name
         * from AM.
         *
         * @param cookieName the cookie name
         * @return The builder.
         */
        public Builder cookieName(String cookieName) {
            // Null means the name is looked up from AM during build().
            this.cookieName = cookieName;
            return this;
        }

        /**
         * Enable/disable notifications in this service.
         *
         * @param enabled the notifications enabled state
         * @return The builder.
         */
        public Builder enableNotifications(boolean enabled) {
            notificationsEnabled = enabled;
            return this;
        }

        /**
         * Enable/disable session idle refresh.
         *
         * @param enabled whether session idle refresh is enabled.
         * @param interval delay before the session refresh is executed.
         * @return The builder.
         */
        public Builder sessionIdleRefresh(boolean enabled, Duration interval) {
            this.sessionIdleRefreshEnabled = enabled;
            // A null interval keeps the current one.
            Optional.ofNullable(interval).ifPresent(duration -> this.sessionIdleRefreshInterval = duration);
            return this;
        }

        /**
         * Define the AM version used to build URLs.
         *
         * @param version the targeted AM version
         * @return The builder.
         */
        public Builder version(final String version) {
            return version(Version.of(version));
        }

        /**
         * Define the AM version used to build URLs.
         *
         * @param version the targeted AM version
         * @return The builder.
         */
        public Builder version(Version version) {
            // Null restores the default AM 5. am() maps OpenAM numbers 10 to 14 onto AM numbering.
            this.version = Optional.ofNullable(version)
                    .map(AmVersion::am)
                    .orElse(DEFAULT_AM_VERSION);
            return this;
        }

        /**
         * Configure the way to cache session information.
         *
         * @param caffeineBuilder the caffeine builder.
         * @param sessionTimeout the fallback session timeout.
         * @param disconnectionStrategy the disconnection strategy.
         * @return The builder.
         */
        public Builder sessionCache(Caffeine<Object, Object> caffeineBuilder,
                                    Duration sessionTimeout,
                                    DisconnectionStrategy disconnectionStrategy) {
            // Caching is enabled only if the caffeine builder is non-null.
            this.sessionCacheConfiguration =
                    new CacheConfiguration(caffeineBuilder, sessionTimeout, disconnectionStrategy);
            return this;
        }

        /**
         * Creates or retrieves a session service instance.
         *
         * @param cookieName the cookie name for AM requests
         * @return a session service instance
         */
        SessionService sessionService(String cookieName) {
            // Memoized. A service injected through the test setter is returned as is, with no
            // caching wrapper.
            if (sessionService == null) {
                this.sessionService = CrestSessionService.builder(sessionInfoRequestHandler(cookieName),
                                                                  logoutRequestHandler(cookieName),
                                                                  clock)
                                                         .sessionProperties(sessionProperties())
                                                         .sessionCaching(sessionCachingIsEnabled())
                                                         .sessionIdleRefreshEnabled(sessionIdleRefreshEnabled)
                                                         .sessionIdleRefreshInterval(sessionIdleRefreshInterval
                                                                                             .toJavaDuration())
                                                         .build(version);

                // The wrapper receives the notification service, which is null when notifications
                // are disabled or AM is older than 5.
                if (sessionCachingIsEnabled()) {
                    this.sessionService = new CacheSessionService(sessionService,
                                                                  notificationService(cookieName),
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

        private RequestHandler sessionInfoRequestHandler(String cookieName) {
            // Session queries carry the agent's token through the headless filter. Logout instead
            // uses InsertSsoTokenHeaderFilter.
            Handler handler = Handlers.chainOf(amHandler, headlessAuthenticationFilter(cookieName));
            // Session endpoints always target the root realm, whatever realm was configured.
            return CrestHttp.newRequestHandler(handler, uriService(Realm.ROOT_REALM).jsonUri());
        }

        private RequestHandler logoutRequestHandler(String cookieName) {
            Handler handler = Handlers.chainOf(amHandler, new InsertSsoTokenHeaderFilter(cookieName));
            return CrestHttp.newRequestHandler(handler, uriService(Realm.ROOT_REALM).jsonUri());
        }

        private boolean sessionCachingIsEnabled() {
            return sessionCacheConfiguration != null
                    && sessionCacheConfiguration.caffeine != null;
        }

        private UriService uriService(final Realm realm) {
            // Creates a new instance on each call, unlike the memoized uriService().
            return new UriService(RealmNormalizer.select(version), realm, baseUri);
        }

        @VisibleForTesting
        public Builder sessionService(final SessionService service) {
            this.sessionService = service;
            return this;
        }

        /**
         * Define the session properties configuration for the current service.
         *
         * @param sessionProperties the session properties set
         * @return The builder.
         */
        public Builder sessionProperties(Set<String> sessionProperties) {
            this.sessionProperties = sessionProperties;
            return this;
        }

        /**
         * An immutable empty set is setup if the session properties attribute is not defined.
         *
         * @return the set of session properties
         */
        Set<String> sessionProperties() {
            // Null is replaced once by an empty set and kept.
            if (sessionProperties == null) {
                sessionProperties = Collections.emptySet();
            }
            return sessionProperties;
        }

        /**
         * The token provider is made of a {@link AsyncRefreshableSupplier} instance.
         *
         * @return a token provider
         */
        AsyncRefreshableSupplier<SsoToken, AuthenticationException> tokenProvider() {
            // Created lazily and kept, so the headless filter, notification service and stop() all
            // share one supplier.
            if (tokenProvider == null) {
                AsyncFunction<Context, SsoToken, AuthenticationException> provider =
                        context -> agentPassword.getAsync()
                                                .thenAsync(authenticateAgent(context), authenticationException());
                tokenProvider = new AsyncRefreshableSupplier<>(provider);
            }
            return tokenProvider;
        }

        private AsyncFunction<GenericSecret, SsoToken, AuthenticationException>
        authenticateAgent(final Context context) {
            // The password is only exposed inside the revealAsUtf8 callback.
            return secret -> secret.revealAsUtf8(password -> authenticationService().authenticate(context,
                                                                                                  agentId,
                                                                                                  password));
        }

        private AsyncFunction<NoSuchSecretException, SsoToken, AuthenticationException>
        authenticationException() {
            return ex -> {
                // A missing secret surfaces as IllegalStateException, not AuthenticationException.
                throw new IllegalStateException("Can't retrieve AM agent's password value");
            };
        }

        HeadlessAuthenticationFilter headlessAuthenticationFilter(String cookieName) {
            // Memoized, and it shares the same token provider.
            if (headlessAuthenticationFilter == null) {
                this.headlessAuthenticationFilter = new HeadlessAuthenticationFilter(cookieName, tokenProvider());
            }
            return headlessAuthenticationFilter;
        }

        /**
         * Authentication service to inject for AM authentication requests.
         *
         * @return an authentication service
         */
        AuthenticationService authenticationService() {
            if (authenticationService == null) {
                // Agent authentication targets the configured realm's json "authenticate"
                // endpoint.
                authenticationService = new AgentAuthenticationService(amHandler, uriService().jsonUri("authenticate"));
            }
            return authenticationService;
        }

        @VisibleForTesting
        public Builder authenticationService(final AuthenticationService service) {
            this.authenticationService = Reject.checkNotNull(service);
            return this;
        }

        /**
         * Define the URI service.
         *
         * @return the URI service
         */
        UriService uriService() {
            // Built once on first call, from the realm and version held at that moment. build()
            // only calls it after all setters, but later changes to realm or version on the same
            // builder are ignored. A UriService injected through the test setter takes precedence.
            if (uriService == null) {
                uriService = new UriService(RealmNormalizer.select(version), realm, baseUri);
            }
            return uriService;
        }

        @VisibleForTesting
        public Builder uriService(final UriService uriService) {
            this.uriService = Reject.checkNotNull(uriService);
            return this;
        }

        /**
         * Define the reconnection delay to apply when a WS connection has been closed or when an error occurred.
         *
         * @param delay the reconnection delay
         * @return The builder.
         */
        public Builder notificationServiceReconnectDelay(Duration delay) {
            Optional.ofNullable(delay).ifPresent(duration -> this.reconnectDelay = duration);
            return this;
        }

        /**
         * Define the TLS options used for the notification connections.
         *
         * @param tlsOptions the TLS options to be used on notification connections
         * @return The builder.
         */
        public Builder notificationServiceTls(ClientTlsOptions tlsOptions) {
            Optional.ofNullable(tlsOptions).ifPresent(option -> this.tlsOptions = option);
            return this;
        }

        public Builder notificationClientProvider(final WebSocketClientProvider notificationClientProvider) {
            this.notificationClientProvider = notificationClientProvider;
            return this;
        }

        private WebSocketClientProvider notificationClientProvider() {
            // Only required when a notification service is actually created.
            if (notificationClientProvider == null) {
                throw new IllegalStateException("Notification client provider not found.");
            }
            return notificationClientProvider;
        }

        /**
         * Defines the notification service as a {@link NotificationServiceImpl}.
         *
         * @param cookieName
         *         the cookie name to use for AM requests
         *
         * @return the notification service
         *
         * @throws IllegalStateException
         *         when the notification service cannot be started
         */
        NotificationService notificationService(String cookieName) {
            // A notification service is created only when notifications are enabled, none was
            // injected, and the version is AM 5 or later. Otherwise this returns null or the
            // injected instance.
            if (notificationsEnabled
                    && notificationService == null
                    && version.is(Version.greaterThanOrEqualTo(AmVersion.am(Version.v(5))))) {
                WebSocketClientProvider clientProvider = notificationClientProvider();
                try {
                    // Blocks the building thread until the agent has authenticated against AM. A
                    // failure here aborts build() with IllegalStateException.
                    SsoToken notificationServiceSsoToken = tokenProvider().get(new RootContext()).getOrThrow();
                    URI notificationsUri = uriService().websocketUri("notifications");
                    // The token value is read once here and handed over as a plain string.
                    notificationService = new NotificationServiceImpl(clientProvider.newClient(tlsOptions),
                                                                      notificationsUri,
                                                                      IdGenerator.DEFAULT,
                                                                      cookieName,
                                                                      notificationServiceSsoToken.getValue(),
                                                                      reconnectDelay);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag before rethrowing as an unchecked exception.
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException("Unable to start notification service", e);
                } catch (AuthenticationException | IOException e) {
                    throw new IllegalStateException("Unable to start notification service", e);
                }
            }
            return notificationService;
        }

        @VisibleForTesting
        public Builder notificationService(final NotificationService service) {
            this.notificationService = Reject.checkNotNull(service);
            return this;
        }

        /**
         * Creates an instance of AM Service.
         *
         * @return the AM service instance
         */
        public AmService build() {
            // The builder memoizes every collaborator it creates. Calling build() twice on one
            // builder gives two AmService instances that share the same token provider, session
            // service and notification service.
            return new AmService(this);
        }

        /**
         * Contains all infos needed to configure the session cache.
         */
        private static final class CacheConfiguration {
            /**
             * Any of these may be null. Caching still depends only on caffeine.
             */
            private final Caffeine<Object, Object> caffeine;
            private final Duration maximumTimeout;
            private final DisconnectionStrategy disconnectionStrategy;

            private CacheConfiguration(Caffeine<Object, Object> caffeine,
                                       Duration maximumTimeout,
                                       DisconnectionStrategy disconnectionStrategy) {
                this.caffeine = caffeine;
                this.maximumTimeout = maximumTimeout;
                this.disconnectionStrategy = disconnectionStrategy;
            }
        }
    }
}
