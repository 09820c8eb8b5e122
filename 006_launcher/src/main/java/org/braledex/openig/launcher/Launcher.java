/*
 * Reads admin.json and config.json from the instance's config directory, builds a Vert.x instance,
 * a session manager, a PID file, an admin application and a gateway application, then deploys
 * several verticle instances that serve both applications on the configured connectors. run drives
 * the whole sequence; each resource it creates adds a Completable to cleanupActions, and
 * cleanupResources runs them in reverse order, either from the startup failure handler or from a
 * JVM shutdown hook. httpServerOptions turns each connector entry into HttpServerOptions:
 * refinedAttributes strips the disallowed Vert.x keys, and configureTls and keyCertOptions apply
 * TLS from a ServerTlsOptions found in the admin heap. Logging is configured first through
 * setupLogSystem, from config/logback.xml or the embedded resource.
 */
package org.braledex.openig.launcher;

import static java.util.Objects.requireNonNull;
import static org.braledex.http.util.Paths.addLeadingSlash;
import static org.braledex.http.vertx.VertxUtils.jsonObject;
import static org.braledex.http.vertx.client.ChfTrustOptions.trustOptions;
import static org.braledex.json.JsonValue.array;
import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;
import static org.braledex.json.JsonValueFunctions.enumConstant;
import static org.braledex.monitoring.api.instrument.Clock.newClock;
import static org.braledex.openig.launcher.Configuration.readFrom;
import static org.braledex.openig.launcher.Configuration.readJson;
import static org.braledex.openig.util.JsonValues.evaluated;
import static org.braledex.openig.util.JsonValues.optional;
import static org.braledex.openig.util.JsonValues.optionalOf;
import static org.braledex.openig.util.JsonValues.requiredHeapObject;
import static org.braledex.openig.util.JsonValues.streamOf;
import static org.braledex.openig.util.JsonValues.tokenized;
import static org.braledex.openig.util.StartupMetrics.startupMetricsBootstrap;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.classic.spi.LoggerContextListener;
import ch.qos.logback.core.joran.spi.JoranException;
import ch.qos.logback.core.util.StatusPrinter;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.vertx.core.DeploymentOptions;
import io.vertx.core.Handler;
import io.vertx.core.Verticle;
import io.vertx.core.VertxOptions;
import io.vertx.core.http.ClientAuth;
import io.vertx.core.http.HttpServerOptions;
import io.vertx.core.net.KeyCertOptions;
import io.vertx.core.net.NetServerOptions;
import io.vertx.core.net.TrustOptions;
import io.vertx.rxjava3.core.RxHelper;
import io.vertx.rxjava3.core.Vertx;
import io.vertx.rxjava3.core.VertxBuilder;
import io.vertx.rxjava3.core.http.HttpServerRequest;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.braledex.config.resolvers.PropertyResolver;
import org.braledex.config.resolvers.SubstitutionException;
import org.braledex.http.HttpApplication;
import org.braledex.http.handler.HttpClientHandler;
import org.braledex.http.session.AsyncSessionManager;
import org.braledex.http.spi.HttpClientProvider;
import org.braledex.http.vertx.client.ChfKeyCertOptions;
import org.braledex.http.vertx.client.VertxHttpClientProvider;
import org.braledex.http.vertx.monitoring.VertxMetricsFactoryImpl;
import org.braledex.http.vertx.server.ChfApplicationWebHandler;
import org.braledex.json.JsonValue;
import org.braledex.json.JsonValueException;
import org.braledex.monitoring.api.instrument.MeterRegistry;
import org.braledex.monitoring.dropwizard.DropwizardMeterRegistry;
import org.braledex.openig.admin.UiAdminHttpApplication;
import org.braledex.openig.config.Environment;
import org.braledex.openig.heap.Heap;
import org.braledex.openig.heap.HeapException;
import org.braledex.openig.http.AdminHttpApplication;
import org.braledex.openig.http.BaseAdminHttpApplication;
import org.braledex.openig.http.GatewayHttpApplication;
import org.braledex.openig.http.RunMode;
import org.braledex.openig.tools.ServerTlsOptions;
import org.braledex.openig.tools.notifications.ws.WebSocketClientProvider;
import org.braledex.openig.tools.notifications.ws.vertx.VertxWebSocketClientProvider;
import org.braledex.openig.util.IgTicker;
import org.braledex.openig.util.ProductInfo;
import org.braledex.openig.util.StartupMetrics;
import org.braledex.openig.websocket.WebSocketProxyFilterProviderImpl;
import org.braledex.util.Function;
import org.braledex.util.LambdaExceptionUtils;
import org.braledex.util.Options;
import org.braledex.util.annotations.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.bridge.SLF4JBridgeHandler;

/**
 * Bootstrap class of product, which is in charge of loading {@link Configuration}
 * and starting all the applications within a Vert.x instance.
 */
public final class Launcher {

    /**
     * Used before setupLogSystem has run only by the JVM logger factory; messages logged after it
     * follow the loaded logback configuration.
     */
    private static final Logger logger = LoggerFactory.getLogger(Launcher.class);

    /**
     * Property keys looked up through the root property resolver to supply the default run mode
     * and PID file mode when admin.json does not set "mode" or "pidFileMode".
     */
    private static final String IG_RUN_MODE = "ig.run.mode";
    private static final String IG_PID_FILE_MODE = "ig.pid.file.mode";

    /**
     * Keys removed from each connector's "vertx" object by refinedAttributes, because the port,
     * TLS, ALPN, trust, key and SNI settings are set from the connector's own "port" and "tls"
     * entries and would otherwise be overwritten or conflict.
     */
    private static final Set<String> HTTP_SERVER_OPTIONS_DISALLOWED_ATTRIBUTES =
            Set.of("port", "ssl", "useAlpn", "enabledCipherSuites", "enabledSecureTransportProtocols",
                   "jdkSslEngineOptions", "keyStoreOptions", "openSslEngineOptions", "pemKeyCertOptions",
                   "pemTrustOptions", "pfxKeyCertOptions", "pfxTrustOptions", "trustStoreOptions", "clientAuth",
                   "sni");

    /**
     * Removed from the top-level "vertx" object; metrics are wired through withMetrics and the
     * launcher's meter registry instead.
     */
    private static final Set<String> VERTX_OPTIONS_DISALLOWED_ATTRIBUTES = Set.of("metricsOptions");

    /**
     * configDirectory is always instanceDirectory/config; admin.json, config.json and logback.xml
     * are read from it.
     */
    private final File instanceDirectory;
    private final File configDirectory;

    /**
     * Resources push their shutdown step here as they are created; cleanupResources reverses the
     * list, so the most recently created resource stops first and Vert.x, added first, closes
     * last.
     */
    private final List<Completable> cleanupActions = new ArrayList<>();

    private final boolean enableUi;
    /**
     * One ticker shared by the admin application, the gateway and every verticle instance.
     */
    private final IgTicker ticker;
    /**
     * UTC clock shared by the meter registry, sessions, both applications and both request
     * handlers, so all timings use one time source.
     */
    private final Clock masterClock;
    private final MeterRegistry meterRegistry;
    /**
     * Root startup timer; setupLogSystem adds a "logging" child, and run logs the total elapsed
     * time once deployment finishes.
     */
    private final StartupMetrics startupMetrics;

    /**
     * Create the <code>Launcher</code> in charge of reading configurations, and starting servers.
     * @param instanceDirectory  The directory where to find the configuration and store our managed sub-component
     *                           state.
     * @param enableUi           Whether to enable the UI
     */
    public Launcher(final File instanceDirectory, final boolean enableUi) {
        // Fails with NullPointerException before any other field is set, so a null directory never
        // reaches configDirectory.
        this.instanceDirectory = requireNonNull(instanceDirectory);
        this.configDirectory = new File(instanceDirectory, "config");
        this.enableUi = enableUi;
        ticker = new IgTicker();
        masterClock = Clock.systemUTC();
        // The registry's clock wraps masterClock so metric timestamps match the rest of the
        // product.
        meterRegistry = new DropwizardMeterRegistry(newClock(masterClock));
        startupMetrics = startupMetricsBootstrap(meterRegistry);
    }

    /**
     * Run the product by instantiating all the informations for our server and client
     * API, but also create the BraleDex Common HTTP applications.
     * @param args Identity Gateway command line arguments
     */
    @SuppressWarnings("AvoidObservableBlockingRx")
    public void run(String[] args) {
        // Starts the startup timer; startupMetrics.started() after deployment stops it, and the
        // elapsed time is reported in the final log line.
        startupMetrics.starting();

        try {
            // Runs before anything else so that every following log call uses the loaded logback
            // configuration.
            setupLogSystem(startupMetrics);

            final ProductInfo productInfo = ProductInfo.init("/org/braledex/openig/product-info.json");

            // Create the root expression resolver (JSON will be parsed and decorated with this prior conversion)
            PropertyResolver rootPropertyResolver = Configuration.getRootPropertyResolver(instanceDirectory);

            // All launcher settings below come from admin.json; config.json is read only later,
            // for the gateway.
            final JsonValue adminConfig = readJson(logger, configDirectory, "admin.json");

            // Get the PID file mode setting (if present)
            final String defaultPidMode = rootPropertyResolver.getProperty(IG_PID_FILE_MODE,
                                                                          PidFileMode.FAIL.name(),
                                                                          false)
                                                              .orElse(PidFileMode.FAIL.name());
            // Resolution order: admin.json "pidFileMode" after token substitution and expression
            // evaluation, else the ig.pid.file.mode property, else FAIL; the chosen string is then
            // converted to a PidFileMode constant.
            PidFileMode pidFileMode =
                    adminConfig.get("pidFileMode")
                               .as(tokenized(rootPropertyResolver))
                               .as(evaluated())
                               .defaultTo(defaultPidMode)
                               .as(enumConstant(PidFileMode.class));


            // The "vertx" object is tokenized and evaluated, defaults to an empty map, must be an
            // object (expect(Map.class)), and has metricsOptions removed before it becomes
            // VertxOptions.
            JsonValue vertxConfig = adminConfig.get("vertx")
                                               .as(tokenized(rootPropertyResolver))
                                               .as(evaluated())
                                               .defaultTo(Collections.emptyMap())
                                               .expect(Map.class)
                                               .as(refinedAttributes(VERTX_OPTIONS_DISALLOWED_ATTRIBUTES));

            // VertxOptions is built from the refined JSON, so any remaining recognised Vert.x
            // option passes straight through from admin.json.
            VertxBuilder vertxBuilder = Vertx.builder().with(new VertxOptions(vertxConfig.as(jsonObject())));
            // Metrics are on unless "metricsEnabled" is false; when on, Vert.x reports into the
            // launcher's meter registry.
            if (vertxConfig.get("metricsEnabled").defaultTo(true).asBoolean()) {
                vertxBuilder.withMetrics(new VertxMetricsFactoryImpl(meterRegistry));
            }
            final Vertx vertx = vertxBuilder.build();
            // Registered before everything else, so after the reversal in cleanupResources Vert.x
            // is closed only after the applications, sessions and PID file have been handled.
            cleanupActions.add(vertx.rxClose());

            // Ensure RX feature is working with vert.x
            bindRxThreadsToVertxThreads(vertx);

            // Session manager configured from admin.json, defaulting to an empty configuration
            JsonValue sessionConfig = adminConfig.get("session")
                    .as(tokenized(rootPropertyResolver))
                    .defaultTo(Collections.emptyMap());
            // cleanupActions is passed in so the session manager can register its own shutdown
            // step in the same ordered list.
            AsyncSessionManager sessionManager = Sessions.sessionManager(sessionConfig, masterClock, cleanupActions);

            // environment
            Environment environment = readFrom(instanceDirectory, adminConfig);
            // The PID file is created with the resolved mode; its deletion is registered right
            // after, so it runs just before Vert.x closes.
            PidFile pidFile = PidFile.newPid(environment, pidFileMode);
            cleanupActions.add(Completable.fromRunnable(pidFile::delete));

            // The guard skips the getCanonicalPath calls, which touch the file system and can
            // throw, when info logging is off.
            if (logger.isInfoEnabled()) {
                logger.info("{} {} (branch {}, revision {})",
                            productInfo.getName(),
                            productInfo.getVersion(),
                            productInfo.getBranch(),
                            productInfo.getRevision());

                logger.info("Environment:");
                logger.info("- instance directory: {}", environment.getInstanceDirectory().getCanonicalPath());
                logger.info("- temporary directory: {}", environment.getTempDirectory().getCanonicalPath());
                logger.info("- PID file: {}", pidFile.getFile().getCanonicalPath());
            }

            // Streaming stays off unless "streamingEnabled" evaluates to true; the same flag
            // drives the HTTP client provider and both request handlers.
            JsonValue streamingConfig = adminConfig.get("streamingEnabled").as(tokenized(rootPropertyResolver)).as(evaluated());
            final boolean reactive = streamingConfig.defaultTo(false).asBoolean();
            logger.debug("Streaming support {}", reactive ? "enabled" : "disabled");

            // create HttpClientProvider
            final HttpClientProvider httpClientProvider = new VertxHttpClientProvider(vertx, reactive);

            // PRODUCTION is passed as the resolver's default for ig.run.mode; the result becomes
            // the default when admin.json has no "mode".
            final String defaultRunMode = rootPropertyResolver.getProperty(IG_RUN_MODE,
                                                                          RunMode.PRODUCTION.name(),
                                                                          false)
                                                              .orElse(null);
            // Mode comes from admin.json "mode" if present, else the resolved property, and is
            // converted to a RunMode constant.
            final RunMode mode = adminConfig.get("mode")
                                            .as(tokenized(rootPropertyResolver))
                                            .as(evaluated())
                                            .defaultTo(defaultRunMode)
                                            .as(enumConstant(RunMode.class));

            // create the Admin HTTP application: routes corresponding to other endpoints are added when available
            final String adminPrefix = addLeadingSlash(adminConfig.get("prefix").as(tokenized(rootPropertyResolver))
                                                                  .as(evaluated())
                                                                  .defaultTo("openig").asString());

            // Defaults to true, so the deprecation warning below is logged at every start unless
            // the attribute is set to false.
            final boolean serveDeprecatedPrometheusEndpoint = adminConfig.get("serveDeprecatedPrometheusEndpoint").as(tokenized(rootPropertyResolver))
                                                                         .as(evaluated())
                                                                         .defaultTo(true)
                                                                         .asBoolean();
            if (serveDeprecatedPrometheusEndpoint) {
                logger.warn("The 'prometheus' endpoint has been deprecated in favour of the new 'prometheus/0.0.4' endpoint and will be removed in a future release.");
            }

            // Both WebSocket helpers are built on the underlying core Vertx instance and are
            // shared by the admin and gateway applications.
            WebSocketClientProvider webSocketClientProvider = new VertxWebSocketClientProvider(vertx.getDelegate());
            WebSocketProxyFilterProviderImpl webSocketProxyFilterProvider = new WebSocketProxyFilterProviderImpl(vertx.getDelegate());

            // adminPrefix comes from admin.json "prefix", defaults to "openig" and is given a
            // leading slash, e.g. "/openig"; the same value is later handed to the admin handler
            // and to each verticle.
            BaseAdminHttpApplication application = new BaseAdminHttpApplication(adminPrefix,
                                                                                adminConfig,
                                                                                environment,
                                                                                mode,
                                                                                serveDeprecatedPrometheusEndpoint,
                                                                                rootPropertyResolver,
                                                                                meterRegistry,
                                                                                startupMetrics,
                                                                                httpClientProvider,
                                                                                webSocketClientProvider,
                                                                                masterClock,
                                                                                ticker,
                                                                                sessionManager,
                                                                                productInfo);
            // May be replaced by the UI wrapper below; later code casts this variable to
            // AdminHttpApplication to reach its endpoint registry and heap, so whatever is stored
            // here is used through that type.
            HttpApplication application2 = application;

            // The UI wrapper is installed only when both conditions hold: DEVELOPMENT mode and
            // enableUi; in PRODUCTION mode the plain admin application is served.
            if (RunMode.DEVELOPMENT.equals(mode)) {
                logger.warn("The product is running in {} mode - by default, all endpoints are open and accessible."
                                    + " Do not use this mode for a production environment."
                                    + " To switch to {} mode, remove or set the top-level attribute '\"mode\": \"{}\"'"
                                    + " to '{}/config/admin.json'",
                            RunMode.DEVELOPMENT.name(),
                            RunMode.PRODUCTION.name(),
                            RunMode.PRODUCTION.name(),
                            environment.getInstanceDirectory().getCanonicalPath());
                if (enableUi) {
                    application2 = new UiAdminHttpApplication((AdminHttpApplication) application);
                }
            }
            // Stops whichever admin application ended up in application2, wrapper or not.
            cleanupActions.add(Completable.fromRunnable(application2::stop));

            // create the IG application
            final JsonValue config = readJson(logger, configDirectory, "config.json");
            // The gateway receives the admin application's endpoint registry, linking the two
            // applications; it shares the same clock, ticker, providers and session manager.
            GatewayHttpApplication gateway = new GatewayHttpApplication(environment,
                                                                        config,
                                                                        ((AdminHttpApplication) application2).getEndpointRegistry(),
                                                                        mode,
                                                                        meterRegistry,
                                                                        startupMetrics,
                                                                        rootPropertyResolver,
                                                                        httpClientProvider,
                                                                        webSocketClientProvider,
                                                                        webSocketProxyFilterProvider,
                                                                        masterClock,
                                                                        ticker,
                                                                        sessionManager,
                                                                        productInfo);
            // Added last, so on cleanup the gateway is stopped first.
            cleanupActions.add(Completable.fromRunnable(gateway::stop));

            // Registered only once both applications exist; if startup fails after this point, the
            // catch block runs cleanupResources and clears the list, so the hook later finds
            // nothing left to do.
            Runtime.getRuntime().addShutdownHook(new Thread(this::cleanupResources));

            final HttpApplication adminApplication = application2;
            final HttpApplication igApplication = gateway;
            // Boolean.getBoolean reads a JVM system property and is false unless that property
            // equals "true" (case-insensitive).
            final boolean trustTransactionIdHeader = Boolean.getBoolean("org.braledex.http.TrustTransactionHeader");
            // Applies only to the gateway handler; the admin handler always passes false.
            final boolean preserveOriginalQueryString = adminConfig.get("preserveOriginalQueryString")
                    .as(tokenized(rootPropertyResolver)).as(evaluated()).defaultTo(false).asBoolean();

            // The admin handler is bound to adminPrefix and never preserves the original query
            // string.
            Handler<HttpServerRequest> ngAdminHandler =
                    (Handler) new ChfApplicationWebHandler(adminApplication, trustTransactionIdHeader, adminPrefix, false, reactive, masterClock);
            // The gateway handler uses an empty prefix, so it receives every request path the
            // admin handler does not take.
            Handler<HttpServerRequest> ngIgHandler =
                    (Handler) new ChfApplicationWebHandler(igApplication, trustTransactionIdHeader, "", preserveOriginalQueryString, reactive, masterClock);

            // With no "connectors", a single connector on port 8080 is used; each entry is
            // tokenized here and then mapped by httpServerOptions, which looks up TLS objects in
            // the admin application's heap.
            List<HttpServerOptions> serverOptions =
                    adminConfig.get("connectors")
                               .defaultTo(defaultConnectorsConfig())
                               .expect(List.class)
                               .as(tokenized(rootPropertyResolver))
                               .as(streamOf(httpServerOptions(((AdminHttpApplication) application2).getHeap())))
                               .toList();

            // Number of verticle instances to deploy; gatewayUnit rejects values that are not
            // strictly positive.
            int gatewayUnits = gatewayUnit(adminConfig.get("gatewayUnits"), rootPropertyResolver);
            DeploymentOptions vertxDeploymentOptions = new DeploymentOptions().setInstances(gatewayUnits);

            // The supplier is called once per instance; blockingGet waits until every instance has
            // deployed, and a deployment error is thrown into the catch block below.
            vertx.deployVerticle(igVerticleSupplier(adminPrefix,
                                                    ngAdminHandler,
                                                    ngIgHandler,
                                                    serverOptions,
                                                    ticker),
                                 vertxDeploymentOptions)
                 .blockingGet();
            // Elapsed time is how much we need to actually start the product
            startupMetrics.started();
            // One port per connector, e.g. [8080] with the default connector list.
            List<Integer> ports = serverOptions.stream().map(NetServerOptions::getPort).toList();
            logger.info("All {} verticles started in {}ms on ports : {}",
                        gatewayUnits,
                        startupMetrics.elapsedTime().toMillis(),
                        ports);

        } catch (Throwable e) {
            // Catches any Throwable, including errors, and runs the registered cleanup steps so
            // that the resources created so far are released.
            logger.error("Unable to start - product stopping", e);
            cleanupResources();
        }
    }

    /**
     * Replaces the global RxJava schedulers for the whole JVM: computation and new-thread work run
     * on the Vert.x event-loop scheduler, and I/O work runs on the Vert.x blocking scheduler.
     */
    private void bindRxThreadsToVertxThreads(final Vertx vertx) {
        RxJavaPlugins.setComputationSchedulerHandler(s -> RxHelper.scheduler(vertx));
        RxJavaPlugins.setIoSchedulerHandler(s -> RxHelper.blockingScheduler(vertx));
        RxJavaPlugins.setNewThreadSchedulerHandler(s -> RxHelper.scheduler(vertx));
    }

    /**
     * Reads "gatewayUnits" after substitution and evaluation, defaulting to the processor count;
     * e.g. absent on an 8-core host gives 8, while 0 or -2 throws JsonValueException.
     */
    private int gatewayUnit(JsonValue gatewayUnitConfig, PropertyResolver rootPropertyResolver)
            throws SubstitutionException {
        // Get configuration value if any or default to the number of available processors.
        int gatewayUnit = gatewayUnitConfig
                .as(tokenized(rootPropertyResolver))
                .as(evaluated())
                .defaultTo(Runtime.getRuntime().availableProcessors())
                .asInteger();
        if (gatewayUnit <= 0) {
            throw new JsonValueException(gatewayUnitConfig, "Required to be strictly > 0");
        }
        return gatewayUnit;
    }

    /**
     * Each call of the supplier builds a new IdentityGatewayVerticle, but every instance shares
     * the same two handlers, connector options list and ticker.
     */
    private Supplier<Verticle> igVerticleSupplier(String adminPrefix,
                                                  Handler<HttpServerRequest> ngAdminHandler,
                                                  Handler<HttpServerRequest> ngIgHandler,
                                                  List<HttpServerOptions> serverOptions,
                                                  IgTicker ticker) {
        return () -> new IdentityGatewayVerticle(adminPrefix,
                                                 ngAdminHandler,
                                                 ngIgHandler,
                                                 serverOptions,
                                                 ticker);
    }

    /**
     * Instantiate a new function which will map a configuration {@link JsonValue} to a {@link HttpServerOptions}.
     * @param heap
     *         the heap to use in order to lookup for TLS options object.
     * @return the mapper function.
     */
    @VisibleForTesting
    static Function<JsonValue, HttpServerOptions, HeapException> httpServerOptions(Heap heap) {
        // Returns a mapper applied to each connector entry; it throws HeapException when "port" is
        // missing and otherwise returns fully configured options.
        return connector -> {
            // port is mandatory
            JsonValue portConfig = connector.get("port").as(evaluated());
            // Checked after evaluation, so a "port" expression that evaluates to null is rejected
            // too.
            if (portConfig.isNull()) {
                throw new HeapException("'port' configuration not supplied.");
            }

            // 1st, copy the vert.x options and then complete them
            JsonValue vertxConfig = connector.get("vertx")
                    .as(evaluated())
                    // default to empty structure, just to make the following Json copy below working whatever is passed
                    .defaultTo(JsonValue.object())
                    .as(refinedAttributes(HTTP_SERVER_OPTIONS_DISALLOWED_ATTRIBUTES));

            // Options are first built from the refined "vertx" JSON; the port, header sizes and
            // TLS settings below are then written on top of it.
            HttpServerOptions httpServerOptions = new HttpServerOptions(vertxConfig.as(jsonObject()));

            // set the port
            httpServerOptions.setPort(portConfig.asInteger());
            // Only when the configuration did not set sub-protocols; then every WebSocket
            // sub-protocol is accepted.
            if (httpServerOptions.getWebSocketSubProtocols() == null) {
                // accept any WebSocket sub-protocol by default
                httpServerOptions.setWebSocketSubProtocols(List.of("*"));
            }

            // check initialSettings maxHeaderListSize and maxHeaderSize options
            if (vertxConfig.isDefined("maxHeaderSize")
                    || vertxConfig.get("initialSettings").isDefined("maxHeaderListSize")) {
                // Only a warning: the deprecated values are still applied through VertxOptions,
                // but "maxTotalHeadersSize" below overrides both when it is set.
                logger.warn("'connectors.vertx' properties 'maxHeaderSize' and 'initialSettings.maxHeaderListSize'"
                                    + " are deprecated, please use 'connectors.maxTotalHeadersSize' instead.");
            }

            // Sets the HTTP/1 header size and the HTTP/2 header list size to one value; e.g. 16384
            // sets both to 16384, replacing any value from the "vertx" object.
            connector.get("maxTotalHeadersSize")
                     .as(optionalOf(JsonValue::asInteger))
                     .ifPresent(size -> {
                         httpServerOptions.setMaxHeaderSize(size);
                         httpServerOptions.getInitialSettings().setMaxHeaderListSize(size);
                     });

            // set TLS properties (if any), looking up the heap to find the right TLS options
            connector.get("tls")
                     .as(optional())
                     .map(LambdaExceptionUtils.rethrowFunction(requiredHeapObject(heap, ServerTlsOptions.class)))
                     .ifPresent(configureTls(httpServerOptions));

            // The returned options carry the connector's port, header limits, WebSocket
            // sub-protocols and, when "tls" is present, the TLS settings.
            return httpServerOptions;
        };
    }

    /**
     * Removes each disallowed key from the map obtained by asMap and returns the same JsonValue; a
     * warning is logged only for keys whose removed value was non-null.
     */
    @VisibleForTesting
    static Function<JsonValue, JsonValue, JsonValueException> refinedAttributes(final Set<String> disallowedAttributes) {
        return vertxConfig -> {
            // Get all the attributes of vertxConfig
            Map<String, ?> vertxConfigMap = vertxConfig.asMap();
            // Remove the disallowed attributes
            disallowedAttributes.forEach(attribute -> {
                if (vertxConfigMap.remove(attribute) != null) {
                    logger.warn("Vert.x server configuration '{}' ignored", attribute);
                }
            });
            return vertxConfig;
        };
    }

    /**
     * Enables SSL, then copies ALPN, cipher suites, protocols, trust, key material and client
     * authentication from the heap's ServerTlsOptions into the connector options.
     */
    private static Consumer<ServerTlsOptions> configureTls(HttpServerOptions httpServerOptions) {
        return tlsOptions -> {
            // Setting SSL here is the only way it is turned on, since "ssl" is stripped from the
            // connector's "vertx" object.
            httpServerOptions.setSsl(true);
            // set ALPN
            httpServerOptions.setUseAlpn(tlsOptions.isAlpnEnabled());

            // set cipher suites
            tlsOptions.getCipherSuitesList().forEach(httpServerOptions::addEnabledCipherSuite);

            // set enabled protocols
            List<String> protocols = tlsOptions.getEnabledProtocolsList();
            // An empty protocol list leaves the Vert.x default protocols in place rather than
            // disabling all of them.
            if (!protocols.isEmpty()) {
                httpServerOptions.setEnabledSecureTransportProtocols(new HashSet<>(protocols));
            }

            // set trust options
            final Options trust = Options.defaultOptions()
                                         .set(HttpClientHandler.OPTION_TRUST_MANAGERS,
                                              tlsOptions.getTrustManagers());
            TrustOptions trustOptions = trustOptions(trust);
            // Trust options are applied only when the conversion yields a value; otherwise the
            // Vert.x default trust is kept.
            if (trustOptions != null) {
                httpServerOptions.setTrustOptions(trustOptions);
            }

            // key store options
            httpServerOptions.setKeyCertOptions(keyCertOptions(httpServerOptions, tlsOptions));

            // set client authentication
            ClientAuth vertxClientAuth = mapToClientAuth(tlsOptions.getClientAuthentication());
            // Applied for every TLS connector, so the configured client authentication always
            // replaces any previous setting.
            httpServerOptions.setClientAuth(vertxClientAuth);
        };
    }

    /**
     * With an SNI configuration, SNI is switched on and keys are chosen per server name, with a
     * default key for other names; without one, the key managers from the TLS options are used.
     */
    private static KeyCertOptions keyCertOptions(HttpServerOptions httpServerOptions, ServerTlsOptions tlsOptions) {
        final KeyCertOptions res;
        final var sniConfiguration = tlsOptions.sniConfiguration();
        if (sniConfiguration.isPresent()) {
            // SNI mode
            httpServerOptions.setSni(true);
            res = ChfKeyCertOptions.keyCertOptions(sniConfiguration.get().serverNames(),
                                                   sniConfiguration.get().defaultKey());
        } else {
            // Default mode: no SNI
            res = ChfKeyCertOptions.keyCertOptions(tlsOptions.getKeyManagers());
        }
        return res;
    }

    /**
     * Convert our client authentication setting to the vert.x {@link ClientAuth}.
     * @param clientAuth Identity Gateway client authentication configuration.
     * @return the converted vert.x client authentication object.
     */
    @VisibleForTesting
    static ClientAuth mapToClientAuth(ServerTlsOptions.ClientAuthentication clientAuth) {
        // Maps by constant name, so every ClientAuthentication name must also exist in ClientAuth;
        // a name it lacks makes valueOf throw IllegalArgumentException.
        return ClientAuth.valueOf(clientAuth.name());
    }

    private static JsonValue defaultConnectorsConfig() {
        // Produces [{"port": 8080}], one plain HTTP connector.
        return json(array(object(field("port", 8080))));
    }

    /**
     * Runs every registered step in reverse order of registration and waits until they finish.
     */
    private void cleanupResources() {
        if (!cleanupActions.isEmpty()) {
            logger.info("Cleaning up resources");
            // Reverses the list in place; this is safe only because the list is cleared
            // afterwards.
            Collections.reverse(cleanupActions);
            // concatDelayError runs the steps one after another and keeps going after a failure,
            // reporting all errors at the end, so one failing step does not stop the rest.
            Completable.concatDelayError(cleanupActions)
                       .blockingSubscribe(() -> logger.info("BraleDex Identity Gateway has been stopped"),
                                          error -> logger.error("BraleDex Identity Gateway has been stopped with error(s)", error));
            // Only reached when there was something to clean up.
            startupMetrics.deregister();
        }
        // Emptying the list makes a second call, from the shutdown hook after a failed start, do
        // nothing.
        cleanupActions.clear();
    }

    /**
     * Timed as a child of the startup metrics; Joran and URL errors are ignored, and StatusPrinter
     * then reports any warnings or errors recorded during configuration.
     */
    private void setupLogSystem(StartupMetrics parent) {
        StartupMetrics loggingstartupMetrics = parent.createChild("logging", "setup", "Logging setup time");
        loggingstartupMetrics.starting();
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        try {
            final URL logBackXml = findLogBackXml();
            final JoranConfigurator configurator = new JoranConfigurator();
            configurator.setContext(context);
            // Added before reset so that this reset already fires onReset; the base directory is
            // the parent of configDirectory, i.e. the instance directory as an absolute path.
            context.addListener(new PropertyResetListener(configDirectory.getParentFile().getAbsolutePath()));
            // Reset clears any earlier configuration, and the listener puts the directory
            // properties back before the file is parsed, so logback.xml can refer to them.
            context.reset();
            configurator.doConfigure(logBackXml);
        } catch (JoranException | MalformedURLException ignore) {
            // ignore configuration errors
        }
        // print any status messages (warnings, etc) encountered in logback config
        StatusPrinter.printInCaseOfErrorsOrWarnings(context);

        // bridge j.u.l. to slf4j
        SLF4JBridgeHandler.removeHandlersForRootLogger();
        // Root handlers are removed first so that java.util.logging records go only through SLF4J
        // and are not printed twice.
        SLF4JBridgeHandler.install();
        loggingstartupMetrics.started();
    }

    /**
     * Prefers a readable config/logback.xml; otherwise getResource with a relative name resolves
     * "logback.xml" in the Launcher's own package on the classpath.
     */
    private URL findLogBackXml() throws MalformedURLException {
        final File logbackXml = new File(configDirectory, "logback.xml");
        // Look for configDirectory/logback.xml exists, else fallback on embedded logback.xml
        if (logbackXml.canRead()) {
            return logbackXml.toURI().toURL();
        }
        return getClass().getResource("logback.xml");
    }

    /**
     * On logger context reset, set the {@code ig.instance.dir} and {@code instance.dir} properties.
     */
    private static class PropertyResetListener implements LoggerContextListener {

        /**
         * Absolute path of the instance directory, exposed to logback under two property names.
         */
        private final String baseDirectory;

        PropertyResetListener(String baseDirectory) {
            this.baseDirectory = baseDirectory;
        }

        @Override
        public boolean isResetResistant() {
            // Returning true keeps the listener registered across context resets, so the
            // properties are restored after every reset, not just the first.
            return true;
        }

        @Override
        public void onStart(LoggerContext loggerContext) {
            // Needed method to comply with interface, but not required in our case
        }

        @Override
        public void onReset(LoggerContext loggerContext) {
            // Both names receive the same value, so a logback.xml may use either.
            loggerContext.putProperty("ig.instance.dir", baseDirectory);
            loggerContext.putProperty("instance.dir", baseDirectory);
        }

        @Override
        public void onStop(LoggerContext loggerContext) {
            // Needed method to comply with interface, but not required in our case
        }

        @Override
        public void onLevelChange(ch.qos.logback.classic.Logger logger, Level level) {
            // Needed method to comply with interface, but not required in our case
        }
    }
}
