/*
 * Builds an AmService heap object from JSON configuration. create reads the AM URL, realm, agent
 * credentials and session settings, then runs discovery against AM through a handler chain. It
 * applies notification and session cache settings to the builder that discovery returns, then
 * builds the service. start starts the service and waits for it, and destroy stops it. The
 * amService field set by create is what start and destroy act on. Notifications are on unless
 * disabled; the session cache is off unless enabled.
 */
package org.braledex.openig.openam;

import static java.util.Optional.ofNullable;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.MINUTES;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.braledex.http.handler.Handlers.chainOf;
import static org.braledex.json.JsonValueFunctions.duration;
import static org.braledex.json.JsonValueFunctions.enumConstant;
import static org.braledex.json.JsonValueFunctions.setOf;
import static org.braledex.json.JsonValueFunctions.uri;
import static org.braledex.openig.secrets.SecretsProviderHeaplet.secretsProvider;
import static org.braledex.openig.tools.am.AmService.discovery;
import static org.braledex.openig.tools.am.Realm.parseRealm;
import static org.braledex.openig.tools.notifications.DisconnectionStrategy.CLEAR_ON_DISCONNECT;
import static org.braledex.openig.util.JsonValues.optional;
import static org.braledex.openig.util.JsonValues.optionalHeapObject;
import static org.braledex.openig.util.JsonValues.optionalOf;
import static org.braledex.openig.util.JsonValues.purposeOf;
import static org.braledex.openig.util.JsonValues.requiredHeapObject;
import static org.braledex.openig.util.JsonValues.secretReferenceOf;
import static org.braledex.util.time.Duration.UNLIMITED;
import static org.braledex.util.time.Duration.duration;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.Ticker;
import com.github.benmanes.caffeine.cache.stats.StatsCounter;

import java.net.URI;
import java.time.Clock;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.braledex.http.Handler;
import org.braledex.json.JsonValue;
import org.braledex.monitoring.api.instrument.MeterRegistryHolder;
import org.braledex.openig.heap.GenericHeaplet;
import org.braledex.openig.heap.HeapException;
import org.braledex.openig.model.type.service.TypeInfo;
import org.braledex.openig.tools.ClientTlsOptions;
import org.braledex.openig.tools.CommonsMonitoringStatsCounter;
import org.braledex.openig.tools.ProxyOptions;
import org.braledex.openig.tools.am.AmService;
import org.braledex.openig.tools.am.NotificationsConfig;
import org.braledex.openig.tools.am.Realm;
import org.braledex.openig.tools.am.Version;
import org.braledex.openig.tools.notifications.DisconnectionStrategy;
import org.braledex.openig.tools.notifications.ws.WebSocketClientProvider;
import org.braledex.openig.util.ProductInfo;
import org.braledex.secrets.GenericSecret;
import org.braledex.secrets.SecretReference;
import org.braledex.secrets.SecretsProvider;
import org.braledex.util.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates and initialises an {@link AmService} in the heap.
 *
 * Sample Usage:
 *
 * <pre>
 *     {@code
 *     {
 *         "name": "AuthnService0",
 *         "type": "AmService",
 *         "config": {
 *             "url": "http://openam.example.com/openam/",
 *             "realm": "/",
 *             "agent": {
 *                 "username": "&#123;&#123;agent-username}}",
 *                 "passwordSecretId": "agent.secret.id"
 *             },
 *             "ssoTokenHeader": "iPlanetDirectoryPro",
 *             "secretsProvider": "SecretsProvider",
 *             "notifications": {
 *             }
 *         }
 *     }
 *     }
 * </pre>
 */
@TypeInfo(AmServiceTypeProvider.class)
public class AmServiceHeaplet extends GenericHeaplet {

    private static final Logger logger = LoggerFactory.getLogger(AmServiceHeaplet.class);
    private static final String ENABLED = "enabled";
    /**
     * duration(1, MINUTES).to(MILLISECONDS) gives 60000. It is only compared against the idle
     * refresh interval to decide whether to log a warning; shorter intervals are still accepted.
     */
    private static final long LOWEST_RECOMMENDED_INTERVAL_IN_MS = duration(1, MINUTES).to(MILLISECONDS);
    static final String CONFIG_SECRETS_PROVIDER = "secretsProvider";

    /**
     * Assigned at the end of create and used by start and destroy; destroy checks it for null
     * before stopping.
     */
    private AmService amService;

    @Override
    public Object create() throws HeapException {
        // The url must be present, because required() rejects a missing value. Heap property
        // expressions are evaluated before the text is converted to a URI.
        final URI url = config.get("url").required().as(evaluatedWithHeapProperties()).as(uri());
        // The realm text is evaluated against heap properties before parseRealm turns it into a
        // Realm.
        final Realm realm = config.get("realm")
                                  .as(evaluatedWithHeapProperties())
                                  .as(value -> parseRealm(value.asString()));
        final String ssoTokenHeader = config.get("ssoTokenHeader").as(evaluatedWithHeapProperties()).asString();
        // When sessionProperties is absent, it defaults to an empty list, giving an empty set;
        // converting to a set also drops duplicate names.
        final Set<String> sessionProperties = config.get("sessionProperties")
                                                    .as(evaluatedWithHeapProperties())
                                                    .defaultTo(Collections.emptyList())
                                                    .as(setOf(String.class));
        // An absent version stays null, and that null is passed to discovery unchanged.
        final Version version = config.get("version")
                                      .as(evaluatedWithHeapProperties())
                                      .as(optionalOf(value -> value.asString()))
                                      .map(Version::of)
                                      .orElse(null);
        // When no handler is configured, the heap object named "BraleDexClientHandler" is used to
        // reach AM.
        final Handler amHandler = config.get("amHandler")
                                        .defaultTo("BraleDexClientHandler")
                                        .as(requiredHeapObject(heap, Handler.class));
        // This clock is handed to discovery.discover below.
        final Clock clock = heap.get("Clock", Clock.class);

        final JsonValue agentConfiguration = config.get("agent");
        // The agent username is required. It is used both as the discovery credential and by the
        // MetadataHeaderFilter in the AM handler chain.
        final String username = agentConfiguration.get("username")
                                                  .as(evaluatedWithHeapProperties())
                                                  .required()
                                                  .asString();


        // The secrets provider is required here. Its only use in this method is to resolve the
        // agent password reference.
        final SecretsProvider secretsProvider = config.get(CONFIG_SECRETS_PROVIDER)
                                                      .required()
                                                      .as(secretsProvider(heap));
        // Builds a reference to a GenericSecret looked up in the secrets provider, so the password
        // itself is not read at this point.
        SecretReference<GenericSecret> secretReference = agentConfiguration.get("passwordSecretId")
                                                                           .as(evaluatedWithHeapProperties())
                                                                           .required()
                                                                           .as(secretReferenceOf(purposeOf(
                                                                                   GenericSecret.class),
                                                                                                 secretsProvider));

        final JsonValue sessionIdleRefreshConfig = config.get("sessionIdleRefresh")
                                                         .as(evaluatedWithHeapProperties());
        // Idle refresh is disabled unless sessionIdleRefresh.enabled is set to true.
        final boolean sessionIdleRefreshEnabled = sessionIdleRefreshConfig.get("enabled")
                                                                          .defaultTo(false)
                                                                          .asBoolean();
        // The interval may be absent, giving null; both the enabled flag and this possibly null
        // interval are passed to the builder.
        final Duration sessionIdleRefreshInterval = sessionIdleRefreshConfig.get("interval")
                                                                            .as(duration());
        // For example, an interval of 30 seconds converts to 30000 ms, which is below 60000. A
        // warning is logged, but the 30-second value is still used.
        if (sessionIdleRefreshInterval != null
                && sessionIdleRefreshInterval.to(TimeUnit.MILLISECONDS) < LOWEST_RECOMMENDED_INTERVAL_IN_MS) {
            logger.warn("Setting the session idle refresh interval to a duration lower than {} is not recommended "
                                + "as it may have on adverse impact on AM",
                        LOWEST_RECOMMENDED_INTERVAL_IN_MS);
        }

        ProductInfo productInfo = heap.get("ProductInfo", ProductInfo.class);

        // Every request to AM goes through chainOf, so the MetadataHeaderFilter built from the
        // product info and username runs before amHandler.
        final AmService.Discovery discovery = discovery(url,
                                                        realm,
                                                        ssoTokenHeader,
                                                        version,
                                                        username,
                                                        secretReference,
                                                        chainOf(amHandler,
                                                                new MetadataHeaderFilter(productInfo,
                                                                                         username)));
        // Discovery runs synchronously. getOrThrowIfInterrupted blocks until the builder is
        // available, so create does not return before AM has been reached.
        final AmService.Builder builder = discovery.discover(clock).getOrThrowIfInterrupted();
        /*
         * Note: the builder is mutated by the operations that configure it's cache behaviour and must only invoke once.
         * You MUST NOT create a builder that is shared between instances.
         */
        notifications(config.get("notifications")).ifPresent(builder::notification);
        // These settings are applied to the same builder that the notification config was set on.
        // That builder is then passed to setupSessionCache, so its settings build up before
        // build() is called.
        builder.sessionProperties(sessionProperties)
               .sessionIdleRefresh(sessionIdleRefreshEnabled,
                                   sessionIdleRefreshInterval);
        // The session cache is configured last, and only when it is enabled; the built service is
        // kept for start and destroy.
        this.amService = setupSessionCache(builder, config.get("sessionCache")).build();

        return amService;
    }

    /**
     * Reads the supplied configuration and configures an {@link NotificationsConfig} if it is enabled.
     *
     * @param notificationConfig
     *         The notification configuration
     * @return {@code NotificationConfig} if configured, {@link Optional#isEmpty()} otherwise.
     * @throws HeapException
     *         If there was a failure reading from the heap
     */
    private Optional<NotificationsConfig> notifications(final JsonValue notificationConfig) throws HeapException {
        // Notifications are enabled by default; only an explicit false returns empty, so the
        // builder keeps no notification config.
        final boolean notificationsEnabled = notificationConfig.get(ENABLED)
                                                               .as(evaluatedWithHeapProperties())
                                                               .defaultTo(true)
                                                               .asBoolean();
        if (!notificationsEnabled) {
            return Optional.empty();
        }
        // Enabled notifications need a WebSocketClientProvider in the heap; if none is found, a
        // HeapException is thrown and heap creation fails.
        NotificationsConfig.Builder builder = new NotificationsConfig.Builder(
                ofNullable(heap.get("WebSocketClientProvider", WebSocketClientProvider.class))
                        .orElseThrow(() -> new HeapException("Notification client provider not found."))
        );
        // The renewal delay defaults to 50 minutes when not configured.
        builder.renewalDelay(notificationConfig.get("renewalDelay")
                                               .as(evaluatedWithHeapProperties())
                                               .as(optionalOf(duration()))
                                               .orElse(duration(50, MINUTES)));
        // The reconnect delay defaults to 5 seconds.
        builder.reconnectDelay(notificationConfig.get("reconnectDelay")
                                                 .as(evaluatedWithHeapProperties())
                                                 .as(optionalOf(duration()))
                                                 .orElse(duration(5, SECONDS)));
        // The number of initial connection attempts defaults to 5.
        builder.initialConnectionAttempts(notificationConfig.get("initialConnectionAttempts")
                                                            .as(evaluatedWithHeapProperties())
                                                            .as(optionalOf(value -> value.asInteger())).orElse(5));
        // The heartbeat interval defaults to 1 minute. Heartbeats use the heap's
        // ScheduledExecutorService.
        builder.heartbeat(notificationConfig.get("heartbeatInterval")
                                            .as(evaluatedWithHeapProperties())
                                            .as(optionalOf(duration()))
                                            .orElse(duration(1, MINUTES)), heap.get("ScheduledExecutorService",
                                                                                    ScheduledExecutorService.class));
        // TLS options are optional; when no heap object is referenced, tlsOptions is not called.
        ofNullable(notificationConfig.get("tls")
                                     .as(optionalHeapObject(heap, ClientTlsOptions.class)))
                .ifPresent(builder::tlsOptions);
        // Unlike tls, proxy options are always resolved, from the heap object named "ProxyOptions"
        // when none is configured.
        builder.proxyOptions(notificationConfig.get("proxyOptions")
                                               .defaultTo("ProxyOptions")
                                               .as(requiredHeapObject(heap, ProxyOptions.class)));
        // The connection timeout defaults to 60 seconds when not configured.
        builder.connectionTimeout(notificationConfig.get("connectionTimeout")
                                                    .as(evaluatedWithHeapProperties())
                                                    .as(optionalOf(duration()))
                                                    .orElse(duration(60, SECONDS)));
        // When not configured, the idle timeout is UNLIMITED.
        builder.idleTimeout(notificationConfig.get("idleTimeout")
                                              .as(evaluatedWithHeapProperties())
                                              .as(optionalOf(duration()))
                                              .orElse(UNLIMITED));

        // An absent vertx block gives an empty JSON object, so the builder always receives a
        // non-null config.
        builder.vertxConfig(notificationConfig.get("vertx")
                                              .as(evaluatedWithHeapProperties())
                                              .as(optional())
                                              .orElse(JsonValue.json(JsonValue.object()))
        );

        // Builds the notification config only after every setting above has been applied to this
        // one builder.
        return Optional.of(builder.build());
    }


    /**
     * Configures the session cache on the builder if the session cache is enabled.
     */
    private AmService.Builder setupSessionCache(AmService.Builder builder,
                                                final JsonValue sessionCacheConfiguration)
            throws HeapException {
        // When setupCaffeine returns empty, the builder is returned unchanged and no session cache
        // is configured.
        return setupCaffeine(sessionCacheConfiguration)
                .map(caffeine -> {
                    // The maximum time to cache may be absent, in which case null is passed on to
                    // sessionCache.
                    final Duration maximumTimeToCache = sessionCacheConfiguration.get("maximumTimeToCache")
                                                                                 .as(evaluatedWithHeapProperties())
                                                                                 .as(duration());
                    // The disconnection strategy defaults to CLEAR_ON_DISCONNECT. enumConstant
                    // maps the configured name to a DisconnectionStrategy constant.
                    final DisconnectionStrategy disconnectionStrategy = sessionCacheConfiguration
                            .get("onNotificationDisconnection")
                            .as(evaluatedWithHeapProperties())
                            .defaultTo(CLEAR_ON_DISCONNECT.name())
                            .as(enumConstant(DisconnectionStrategy.class));
                    return builder.sessionCache(caffeine,
                                                maximumTimeToCache,
                                                disconnectionStrategy);
                }).orElse(builder);
    }

    /**
     * Reads the supplied configuration and configures a {@link Caffeine} builder instance if the session cache is
     * enabled. Otherwise {@link Optional#isEmpty()} returned.
     *
     * @param cacheConfiguration
     *         The cache configuration
     * @return the configured {@link Caffeine} builder, or empty if the cache is disabled
     * @throws HeapException
     *         If there was an error retrieving objects from the heap
     */
    private Optional<Caffeine<Object, Object>> setupCaffeine(final JsonValue cacheConfiguration)
            throws HeapException {
        // The session cache is off unless sessionCache.enabled is true.
        final boolean cacheEnabled = cacheConfiguration.get(ENABLED)
                                                       .as(evaluatedWithHeapProperties())
                                                       .defaultTo(false)
                                                       .asBoolean();
        if (!cacheEnabled) {
            return Optional.empty();
        }
        // The cache reads time from the heap Ticker. Statistics are recorded through a counter
        // labelled "session" against the heap meter registry.
        Ticker ticker = heap.get("Ticker", Ticker.class);
        MeterRegistryHolder registry = meterRegistryHolder();
        // A supplier is passed instead of a single counter, so Caffeine creates the StatsCounter
        // itself.
        Supplier<StatsCounter> counterSupplier = () -> new CommonsMonitoringStatsCounter(registry, "session");
        Caffeine<Object, Object> caffeine = Caffeine.newBuilder()
                                                    .ticker(ticker)
                                                    .recordStats(counterSupplier);

        // asLong yields null when maximumSize is absent, and ofNullable then skips maximumSize,
        // leaving the cache size unbounded by this setting.
        ofNullable(cacheConfiguration.get("maximumSize").as(evaluatedWithHeapProperties()).asLong())
                .ifPresent(caffeine::maximumSize);
        // An executor heap object is optional; without one, Caffeine keeps its own default
        // executor.
        ofNullable(cacheConfiguration.get("executor")
                                     .as(optionalHeapObject(heap, Executor.class)))
                .ifPresent(caffeine::executor);
        return Optional.of(caffeine);
    }

    @Override
    public void start() throws HeapException {
        // The superclass start runs first. The service start then blocks until it completes, and
        // any exception is wrapped in a HeapException.
        super.start();
        try {
            amService.start().getOrThrowIfInterrupted();
            logger.trace("AM service started...");
        } catch (Exception e) {
            throw new HeapException(e);
        }
    }

    @Override
    public void destroy() {
        // Stopping waits for the stop promise to complete before the superclass destroy runs.
        if (amService != null) {
            amService.stop().getOrThrowIfInterrupted();
        }
        super.destroy();
    }

}
