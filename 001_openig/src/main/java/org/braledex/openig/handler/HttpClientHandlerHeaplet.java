/*
 * Builds an HTTP client handler from heap configuration and wraps it in filters chosen by a
 * subclass. create() reads each configuration entry, most of them evaluated against heap
 * properties, into one Options object, setting several only when present. It then applies the
 * proxy options, installs a loader that returns the heap's ClientHandlerProvider, constructs the
 * HttpClientHandler and chains it with the list from filters(). The built handler is kept in a
 * field so destroy() can close it. Subclasses can call retryFilter and circuitBreakerFilter from
 * filters() to add optional stages, and the wait queue size is checked against the connection
 * count so their int sum stays in range.
 */
package org.braledex.openig.handler;

import static java.lang.String.format;
import static org.braledex.http.handler.HttpClientHandler.OPTION_CONNECT_TIMEOUT;
import static org.braledex.http.handler.HttpClientHandler.OPTION_HOSTNAME_VERIFIER;
import static org.braledex.http.handler.HttpClientHandler.OPTION_KEY_MANAGERS;
import static org.braledex.http.handler.HttpClientHandler.OPTION_LOADER;
import static org.braledex.http.handler.HttpClientHandler.OPTION_MAX_CONNECTIONS;
import static org.braledex.http.handler.HttpClientHandler.OPTION_POOLED_CONNECTION_TTL;
import static org.braledex.http.handler.HttpClientHandler.OPTION_REUSE_CONNECTIONS;
import static org.braledex.http.handler.HttpClientHandler.OPTION_SO_TIMEOUT;
import static org.braledex.http.handler.HttpClientHandler.OPTION_SSLCONTEXT_ALGORITHM;
import static org.braledex.http.handler.HttpClientHandler.OPTION_SSL_CIPHER_SUITES;
import static org.braledex.http.handler.HttpClientHandler.OPTION_SSL_ENABLED_PROTOCOLS;
import static org.braledex.http.handler.HttpClientHandler.OPTION_TEMPORARY_STORAGE;
import static org.braledex.http.handler.HttpClientHandler.OPTION_TRUST_MANAGERS;
import static org.braledex.json.JsonValueFunctions.duration;
import static org.braledex.json.JsonValueFunctions.enumConstant;
import static org.braledex.openig.http.handler.HttpOptions.OPTION_ENABLE_ALPN;
import static org.braledex.openig.http.handler.HttpOptions.OPTION_HTTP2_PRIOR_KNOWLEDGE;
import static org.braledex.openig.http.handler.HttpOptions.OPTION_HTTP_VERSION;
import static org.braledex.openig.http.handler.HttpOptions.OPTION_VERTX_CLIENT_CONFIG;
import static org.braledex.openig.http.handler.HttpOptions.OPTION_WAIT_QUEUE_SIZE;
import static org.braledex.openig.secrets.SecretsProviderHeaplet.secretsProvider;
import static org.braledex.openig.util.JsonValues.optional;
import static org.braledex.openig.util.JsonValues.optionalOf;
import static org.braledex.openig.util.JsonValues.purposeOf;
import static org.braledex.openig.util.JsonValues.requiredHeapObject;
import static org.braledex.util.Closeables.closeSilently;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.braledex.http.Filter;
import org.braledex.http.HttpApplicationException;
import org.braledex.http.handler.HttpClientHandler;
import org.braledex.http.handler.HttpClientHandler.HostnameVerifier;
import org.braledex.http.io.Buffer;
import org.braledex.http.spi.HttpClientProvider;
import org.braledex.http.spi.Loader;
import org.braledex.json.JsonValue;
import org.braledex.json.JsonValueException;
import org.braledex.monitoring.api.instrument.MeterRegistry;
import org.braledex.openig.el.Expression;
import org.braledex.openig.filter.RetryFilter;
import org.braledex.openig.filter.circuitbreaker.CircuitBreakerFilter;
import org.braledex.openig.heap.GenericHeaplet;
import org.braledex.openig.heap.HeapException;
import org.braledex.openig.http.handler.HttpProtocolVersion;
import org.braledex.openig.proxy.CustomProxyOptions;
import org.braledex.openig.proxy.NoProxyOptions;
import org.braledex.openig.proxy.SystemProxyOptions;
import org.braledex.openig.tools.ClientTlsOptions;
import org.braledex.openig.tools.ProxyOptions;
import org.braledex.openig.util.JsonValues;
import org.braledex.secrets.GenericSecret;
import org.braledex.secrets.SecretReference;
import org.braledex.secrets.SecretsProvider;
import org.braledex.util.Factory;
import org.braledex.util.Function;
import org.braledex.util.Options;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Super class for Heaplets creating handlers based on {@link HttpClientHandler}.
 */
public abstract class HttpClientHandlerHeaplet extends GenericHeaplet {

    /**
     * Keys read from the top-level configuration; the retries and circuitBreaker keys further down
     * are looked up inside their own sub-objects, which is why names such as enabled and executor
     * repeat.
     */
    static final String CONFIG_HTTP2_PRIOR_KNOWLEDGE = "http2PriorKnowledge";
    static final String CONFIG_PROTOCOL_VERSION = "protocolVersion";
    static final String CONFIG_WAIT_QUEUE_SIZE = "waitQueueSize";
    static final String CONFIG_CONNECTIONS = "connections";
    static final String CONFIG_CONNECTION_TIMEOUT = "connectionTimeout";
    static final String CONFIG_CONNECTION_TIME_TO_LIVE = "connectionTimeToLive";
    static final String CONFIG_DISABLE_REUSE_CONNECTION = "disableReuseConnection";
    static final String CONFIG_HOSTNAME_VERIFIER = "hostnameVerifier";
    static final String CONFIG_SO_TIMEOUT = "soTimeout";
    static final String CONFIG_SYSTEM_PROXY = "systemProxy";
    static final String CONFIG_TEMPORARY_STORAGE = "temporaryStorage";
    static final String CONFIG_TLS = "tls";
    static final String CONFIG_VERTX = "vertx";
    static final String CONFIG_PROXY_OPTIONS = "proxyOptions";
    static final String CONFIG_PROXY = "proxy";
    static final String CONFIG_PROXY_PASSWORD_SECRET_ID = "passwordSecretId";
    static final String CONFIG_PROXY_URI = "uri";
    static final String CONFIG_PROXY_USERNAME = "username";
    static final String CONFIG_SECRETS_PROVIDER = "secretsProvider";
    static final String CONFIG_RETRIES = "retries";
    static final String CONFIG_RETRIES_CONDITION = "condition";
    static final String CONFIG_RETRIES_COUNT = "count";
    static final String CONFIG_RETRIES_DELAY = "delay";
    static final String CONFIG_RETRIES_ENABLED = "enabled";
    static final String CONFIG_RETRIES_EXECUTOR = "executor";
    static final String CONFIG_CIRCUIT_BREAKER = "circuitBreaker";
    /**
     * Keys inside the circuitBreaker object; circuitBreakerFilter passes that whole object to
     * CircuitBreakerFilter.Heaplet.
     */
    static final String CONFIG_CB_ENABLED = "enabled";
    static final String CONFIG_CB_MAX_FAILURES = "maxFailures";
    static final String CONFIG_CB_OPEN_DURATION = "openDuration";
    static final String CONFIG_CB_OPEN_HANDLER = "openHandler";
    static final String CONFIG_CB_EXECUTOR = "executor";
    static final String CONFIG_CB_SLIDING_COUNTER = "slidingCounter";
    static final String CONFIG_CB_SC_SIZE = "size";
    static final boolean CB_ENABLED_DEFAULT = true;
    static final boolean HTTP2_PRIOR_KNOWLEDGE_DEFAULT = false;
    /**
     * -1 is the only negative wait queue size accepted and stands for no limit; validWaitQueueSize
     * returns it untouched.
     */
    static final int WAIT_QUEUE_SIZE_UNLIMITED = -1;
    /**
     * Retry defaults apply to each absent entry once a retries object exists: enabled, 5 retries,
     * a 10 second delay and a condition expression that evaluates to false.
     */
    static final String RETRIES_CONDITION_DEFAULT = "${false}";
    static final int RETRIES_COUNT_DEFAULT = 5;
    static final String RETRIES_DELAY_DEFAULT = "10 seconds";
    static final boolean RETRIES_ENABLED_DEFAULT = true;
    private static final Logger logger = LoggerFactory.getLogger(HttpClientHandlerHeaplet.class);
    /**
     * Assigned in create() just before chaining and closed in destroy(); stays null if create()
     * fails before the handler is constructed.
     */
    private HttpClientHandler httpClientHandler;

    @Override
    public final Object create() throws HeapException {
        // Every setting accumulates in this instance, which is later handed whole to
        // HttpClientHandler; keys never set keep whatever defaultOptions() supplies. The
        // connections entry must be applied before the wait queue size, because that step reads
        // OPTION_MAX_CONNECTIONS from these options, configured or default.
        Options options = Options.defaultOptions();

        // http protocol version
        config.get(CONFIG_PROTOCOL_VERSION)
                .as(evaluatedWithHeapProperties())
                .as(optionalOf(value -> value.asString()))
                .map(HttpProtocolVersion::of)
                .ifPresent(version -> options.set(OPTION_HTTP_VERSION, version));

        // allow security-disabled HTTP 2 prior knowledge protocol version
        options.set(OPTION_HTTP2_PRIOR_KNOWLEDGE,
                    config.get(CONFIG_HTTP2_PRIOR_KNOWLEDGE)
                            .as(evaluatedWithHeapProperties()).defaultTo(HTTP2_PRIOR_KNOWLEDGE_DEFAULT)
                            .asBoolean());

        // number of connections in the pool
        config.get(CONFIG_CONNECTIONS)
                .as(evaluatedWithHeapProperties())
                .as(JsonValues.optionalOf(v -> v.as(JsonValues.positiveInteger())))
                .ifPresent(connections -> options.set(OPTION_MAX_CONNECTIONS, connections));

        // max waiting queue size
        options.set(OPTION_WAIT_QUEUE_SIZE,
                    config.get(CONFIG_WAIT_QUEUE_SIZE)
                            .as(evaluatedWithHeapProperties())
                            .as(validWaitQueueSize(name, options.get(OPTION_MAX_CONNECTIONS))));

        // keep round-robin ordering of connection reuse
        config.get(CONFIG_DISABLE_REUSE_CONNECTION)
                .as(evaluatedWithHeapProperties())
                .as(optionalOf(JsonValue::asBoolean))
                .ifPresent(disableReuseConnection -> options.set(OPTION_REUSE_CONNECTIONS,
                                                                 !disableReuseConnection));

        // deprecated hostname verifier config item
        config.get(CONFIG_HOSTNAME_VERIFIER)
                .as(evaluatedWithHeapProperties())
                .as(optionalOf(json -> json.as(enumConstant(HostnameVerifier.class))))
                .ifPresent(hostnameVerifier -> {
                    // The deprecated top-level hostnameVerifier is set here first; the tls block
                    // below leaves it in place when both are configured.
                    options.set(OPTION_HOSTNAME_VERIFIER, hostnameVerifier);
                    logger.warn("[DEPRECATED] {} has been moved into the 'tls' configuration options",
                                CONFIG_HOSTNAME_VERIFIER);
                });

        // tls config
        final JsonValue tls = config.get(CONFIG_TLS);
        // When tls is present it must resolve to a ClientTlsOptions heap object, and its
        // algorithm, protocols, cipher suites, key and trust managers and ALPN flag are copied
        // into the options.
        if (tls.isNotNull()) {
            ClientTlsOptions tlsOptions = tls.as(requiredHeapObject(heap, ClientTlsOptions.class));
            options.set(OPTION_SSLCONTEXT_ALGORITHM, tlsOptions.getAlgorithm());
            options.set(OPTION_SSL_ENABLED_PROTOCOLS, tlsOptions.getEnabledProtocolsList());
            options.set(OPTION_SSL_CIPHER_SUITES, tlsOptions.getCipherSuitesList());
            options.set(OPTION_KEY_MANAGERS, tlsOptions.getKeyManagers());
            options.set(OPTION_TRUST_MANAGERS, tlsOptions.getTrustManagers());
            options.set(OPTION_ENABLE_ALPN, tlsOptions.isAlpnEnabled());
            // Support deprecated hostnameVerifier config item in interim while deprecation is honoured, if both
            // provided then deprecated item takes precedence
            if (config.isDefined(CONFIG_HOSTNAME_VERIFIER)) {
                // The top-level value was already set above, so the tls hostname verifier is
                // simply not copied.
                logger.warn("[DEPRECATED] {} will take precedence", CONFIG_HOSTNAME_VERIFIER);
            } else {
                options.set(OPTION_HOSTNAME_VERIFIER, tlsOptions.getHostnameVerifier());
            }
        }

        // socket time out of idle connections
        JsonValue soTimeout = config.get(CONFIG_SO_TIMEOUT)
                .as(evaluatedWithHeapProperties()).defaultTo(defaultSocketTimeout());
        // defaultSocketTimeout() returns null, so when soTimeout is not configured this value is
        // null and no socket timeout option is set.
        if (soTimeout.isNotNull()) {
            options.set(OPTION_SO_TIMEOUT, soTimeout.as(duration()));
        }

        // connection timeout to establish a link with the server
        config.get(CONFIG_CONNECTION_TIMEOUT)
                .as(evaluatedWithHeapProperties())
                .as(JsonValues.optionalOf(v -> v.as(duration())))
                .ifPresent(connectionTimeout -> options.set(OPTION_CONNECT_TIMEOUT, connectionTimeout));

        // idle connection timeout to live
        config.get(CONFIG_CONNECTION_TIME_TO_LIVE)
                .as(evaluatedWithHeapProperties())
                .as(JsonValues.optionalOf(v -> v.as(duration())))
                .ifPresent(connectionTimeToLive -> {
                    // An unlimited duration is stored as -1; any other is converted to
                    // milliseconds, so a configured 30 seconds is stored as 30000.
                    if (connectionTimeToLive.isUnlimited()) {
                        options.set(OPTION_POOLED_CONNECTION_TTL, -1L);
                    } else {
                        options.set(OPTION_POOLED_CONNECTION_TTL,
                                    connectionTimeToLive.to(TimeUnit.MILLISECONDS));
                    }
                });

        // temporary storage
        options.set(OPTION_TEMPORARY_STORAGE, getTemporaryStorage());

        // proxy
        getProxyOptions().configure(options)
                         .getOrThrowIfInterrupted();

        // vertx specific configuration
        config.get(CONFIG_VERTX)
                .as(evaluatedWithHeapProperties())
                .as(optional())
                .ifPresent(vertxConfig -> options.set(OPTION_VERTX_CLIENT_CONFIG, vertxConfig));

        // pluggable http client handler
        try {
            // Stored before chaining because callers only receive the chained handler, and
            // destroy() needs the client itself to close it.
            httpClientHandler = createClientHandler(options);
            // filters(options) runs after the handler is built, so the options it receives already
            // carry the loader set by createClientHandler.
            return org.braledex.http.handler.Handlers.chainOf(httpClientHandler, filters(options));
        } catch (HttpApplicationException e) {
            // Only HttpApplicationException from construction is wrapped here; a HeapException
            // from filters or heap lookups propagates unchanged.
            throw new HeapException(format("Cannot build %s named '%s'", getType(), name), e);
        }
    }

    /**
     * Looks up the heap's ClientHandlerProvider and installs a Loader that returns that provider
     * for whatever service class is asked for; Class.cast throws ClassCastException if the
     * requested type does not match. This changes the caller's options before the handler is
     * built.
     */
    private HttpClientHandler createClientHandler(final Options options) throws HeapException, HttpApplicationException {
        HttpClientProvider provider = heap.get("ClientHandlerProvider", HttpClientProvider.class);
        options.set(OPTION_LOADER, new Loader() {
            @Override
            public <S> S load(Class<S> service, Options options) {
                return service.cast(provider);
            }
        });
        return new HttpClientHandler(options);
    }

    /**
     * Picks one proxy source in priority order: proxyOptions, then the deprecated proxy object,
     * then the deprecated systemProxy flag, and otherwise the heap object named ProxyOptions. Only
     * the first defined entry is used, and the two deprecated forms log a deprecation warning.
     */
    private ProxyOptions getProxyOptions() throws HeapException {

        if (config.isDefined(CONFIG_PROXY_OPTIONS)) {
            if (config.isDefined(CONFIG_PROXY) || config.isDefined(CONFIG_SYSTEM_PROXY)) {
                logger.warn("proxyOptions has precedence over proxy and systemProxy so proxy and systemProxy"
                                    + " will be ignored.");
            }
            return config.get(CONFIG_PROXY_OPTIONS)
                         .as(requiredHeapObject(heap, ProxyOptions.class));
        } else if (config.isDefined(CONFIG_PROXY)) {
            JsonValue proxy = config.get(CONFIG_PROXY);
            JsonValues.warnForDeprecation(config,
                                          logger,
                                          CONFIG_PROXY,
                                          CONFIG_PROXY_OPTIONS);
            return getDeprecatedProxyInfo(proxy);
        } else if (config.isDefined(CONFIG_SYSTEM_PROXY)) {
            JsonValues.warnForDeprecation(config,
                                          logger,
                                          CONFIG_SYSTEM_PROXY,
                                          CONFIG_PROXY_OPTIONS);
            boolean useSystemProxy = config.get(CONFIG_SYSTEM_PROXY)
                    .as(evaluatedWithHeapProperties())
                    .required()
                    .asBoolean();
            // true selects the system proxy settings and false selects no proxy; the flag is
            // required once the key is defined.
            return useSystemProxy ? SystemProxyOptions.INSTANCE : NoProxyOptions.INSTANCE;
        } else {
            return heap.get("ProxyOptions", ProxyOptions.class);
        }
    }

    /**
     * An absent temporaryStorage falls back to the heap object named TemporaryStorage, which must
     * be a Factory of Buffers.
     */
    private Factory<Buffer> getTemporaryStorage() throws HeapException {
        return config.get(CONFIG_TEMPORARY_STORAGE)
                     .defaultTo("TemporaryStorage")
                     .as(requiredHeapObject(heap, Factory.class));
    }

    /**
     * Builds the wait queue size passed to the client. An absent value defaults to maxConnections
     * squared. -1 is returned as is and means unlimited. Anything below -1 is rejected. Any other
     * value is returned as is, capped at Integer.MAX_VALUE minus maxConnections.
     * For example, 64 connections give a default of 4096, and 4096 is returned.
     */
    @VisibleForTesting
    static Function<JsonValue, Integer, JsonValueException> validWaitQueueSize(final String name,
                                                                               final int maxConnections) {
        return wq -> {
            // Worked example: 64 connections and a configured 100. The value is neither -1 nor
            // below it, and it is under the default of 4096, so a warning suggests 4096. Then 64
            // plus 100 is positive, so 100 is returned. The default is computed even when a value
            // is configured because the warning compares against it.
            int defaultWaitQueueSize = defaultWaitQueueSize(maxConnections);
            int waitQueueSize = wq.defaultTo(defaultWaitQueueSize).asInteger();

            // -1 is treated as an unlimited size.
            if (waitQueueSize == WAIT_QUEUE_SIZE_UNLIMITED) {
                return waitQueueSize;
            } else if (waitQueueSize < WAIT_QUEUE_SIZE_UNLIMITED) {
                throw new JsonValueException(wq, format("Expected a positive integer or %d to represent 'unlimited'.",
                        WAIT_QUEUE_SIZE_UNLIMITED));
            }

            // Warn when the wait queue appears to be too short.
            if (shouldRecommendLargerWaitQueueSize(maxConnections, waitQueueSize, defaultWaitQueueSize)) {
                logger.warn("Handler {} has supplied {} value ({}) smaller than expected for max {}"
                                + " ({}). Consider setting this to a minimum of {}.",
                            name,
                            CONFIG_WAIT_QUEUE_SIZE,
                            waitQueueSize,
                            CONFIG_CONNECTIONS,
                            maxConnections,
                            defaultWaitQueueSize);
            }

            // Adjust for vertx int overflow if necessary.
            return vertxAdjustedWaitQueueSize(name, maxConnections, waitQueueSize);
        };
    }

    /**
     * Squares maxConnections unless the product would exceed Integer.MAX_VALUE, in which case it
     * returns Integer.MAX_VALUE minus maxConnections so that adding maxConnections later still
     * fits. For 50000 connections, Integer.MAX_VALUE / 50000 is 42949, which is below 50000, so
     * the result is 2147433647. maxConnections must not be zero, or the division throws
     * ArithmeticException.
     */
    @VisibleForTesting
    static int defaultWaitQueueSize(final int maxConnections) {
        // If calculation would overflow
        if (Integer.MAX_VALUE / maxConnections < maxConnections) {
            return Integer.MAX_VALUE - maxConnections;
        } else {
            return maxConnections * maxConnections;
        }
    }

    /**
     * Adjust the wait queue size because vertx will add the maximum connection
     * limit to the wait queue size and overflow if the result doesn't fit in an
     * integer.
     */
    private static int vertxAdjustedWaitQueueSize(final String name,
                                                  final int maxConnections,
                                                  final int waitQueueSize) {
        // int addition wraps past Integer.MAX_VALUE to a negative number, so a sum that is not
        // positive signals that it does not fit. For 100 connections and a configured 2147483600,
        // the sum wraps negative and the size returned is 2147483547.
        final int vertxMaxWaitQueueSize = maxConnections + waitQueueSize;
        if (vertxMaxWaitQueueSize > 0) {
            logger.trace("Handler {} using {} size of {} with {} {}",
                         name,
                         CONFIG_CONNECTIONS,
                         maxConnections,
                         CONFIG_WAIT_QUEUE_SIZE,
                         waitQueueSize);
            return waitQueueSize;
        } else {
            logger.warn("Handler {} with {} {} and {} {} has been limited to {}",
                        name,
                        CONFIG_WAIT_QUEUE_SIZE,
                        waitQueueSize,
                        CONFIG_CONNECTIONS,
                        maxConnections,
                        Integer.MAX_VALUE - maxConnections);
            return Integer.MAX_VALUE - maxConnections;
        }
    }

    /**
     * Determine if the wait queue size provided by the configuration should
     * generate a warning because it is under the threshold, unless
     * maxConnections + defaultWaitQueueSize overflows.
     */
    private static boolean shouldRecommendLargerWaitQueueSize(final int maxConnections,
                                                              final int waitQueueSize,
                                                              final int defaultWaitQueueSize) {
        return waitQueueSize < defaultWaitQueueSize && (maxConnections + defaultWaitQueueSize > 0);
    }

    /** No default socket timeout is set. */
    private String defaultSocketTimeout() {
        return null;
    }

    /**
     * Create an optional {@link RetryFilter} if the retry settings are enabled.
     * @param config the configuration to be used to create the filter
     * @param meterRegistry the meterRegistry
     * @return an Optional wrapping the filter if it has been activated, an empty Optional otherwise
     * @throws HeapException if the configuration is incorrect
     */
    protected final Optional<Filter> retryFilter(JsonValue config, MeterRegistry meterRegistry)
            throws HeapException {
        // A missing retries entry still yields enabled as true by default, so the isMap check is
        // what returns empty in that case; a retries value that is not an object is treated the
        // same way.
        final JsonValue retries = config.get(CONFIG_RETRIES);

        boolean enabled = (retries.get(CONFIG_RETRIES_ENABLED)
                .as(evaluatedWithHeapProperties())
                .defaultTo(RETRIES_ENABLED_DEFAULT))
                .asBoolean();

        if (!retries.isMap() || !enabled) {
            return Optional.empty();
        }

        // executor defaults to the heap object named ScheduledExecutorService.
        ScheduledExecutorService executorService =
                retries.get(CONFIG_RETRIES_EXECUTOR)
                       .defaultTo("ScheduledExecutorService")
                       .as(requiredHeapObject(heap, ScheduledExecutorService.class));

        int retryCount = retries.get(CONFIG_RETRIES_COUNT)
                .as(evaluatedWithHeapProperties())
                .defaultTo(RETRIES_COUNT_DEFAULT)
                .asInteger();

        Duration delay = retries.get(CONFIG_RETRIES_DELAY)
                .as(evaluatedWithHeapProperties())
                .defaultTo(RETRIES_DELAY_DEFAULT)
                .as(duration());

        // Unlike the other retry entries, the condition is not first evaluated with heap
        // properties; its text is parsed directly as a Boolean expression.
        Expression<Boolean> retryCondition = retries.get(CONFIG_RETRIES_CONDITION)
                .defaultTo(RETRIES_CONDITION_DEFAULT)
                .as(expression(Boolean.class));

        // The retry count, delay and condition resolved above are passed unchanged to the builder
        // together with the executor and meter registry.
        return Optional.of(RetryFilter.builder(executorService, meterRegistry)
                                      .retries(retryCount)
                                      .delay(delay)
                                      .condition(retryCondition)
                                      .build());

    }

    /**
     * Create an optional {@link CircuitBreakerFilter} if the circuit breaker filter is enabled.
     * @param config the configuration to be used to create the filter
     * @return an Optional wrapping the filter if it has been activated, an empty Optional otherwise
     * @throws HeapException if the underlying configuration is invalid
     */
    protected final Optional<Filter> circuitBreakerFilter(JsonValue config) throws HeapException {
        final JsonValue circuitBreakerConfig = config.get(CONFIG_CIRCUIT_BREAKER);

        Boolean enabled = (circuitBreakerConfig.get(CONFIG_CB_ENABLED)
                .as(evaluatedWithHeapProperties())
                .defaultTo(CB_ENABLED_DEFAULT))
                .asBoolean();

        // An absent circuitBreaker entry yields a null value and so an empty result, even though
        // enabled defaults to true. Any non-null object that is not disabled is passed as a whole
        // to CircuitBreakerFilter.Heaplet.
        if (circuitBreakerConfig.isNull() || !enabled) {
            return Optional.empty();
        }

        return Optional.of(CircuitBreakerFilter.Heaplet.newInstance(circuitBreakerConfig, heap));
    }

    /**
     * Returns the list of filters to be wrapped around the client handler.
     * @param options A {@link Options} instance which may be necessary to build filters
     * @return The list of filters
     * @throws HeapException If listed filters cannot be created
     */
    protected abstract List<Filter> filters(final Options options) throws HeapException;

    @Override
    public void destroy() {
        // The check covers a create() that failed before the handler was built; closeSilently
        // keeps close errors from stopping super.destroy().
        if (httpClientHandler != null) {
            closeSilently(httpClientHandler);
        }
        super.destroy();
    }

    /**
     * Used for backward compatibility with proxy configuration format.
     * @deprecated Use the proxyOptions configuration instead
     */
    @Deprecated(since = "7.2.0", forRemoval = true)
    @VisibleForTesting
    ProxyOptions getDeprecatedProxyInfo(JsonValue proxyConfig) throws HeapException {

        // uri is required and must parse as a java.net.URI; a parse failure becomes a
        // HeapException that names the value.
        String uri = (proxyConfig.get(CONFIG_PROXY_URI)
                                 .as(evaluatedWithHeapProperties()))
                .required()
                .asString();
        final URI proxyUri;
        try {
            proxyUri = new URI(uri);
        } catch (URISyntaxException e) {
            throw new HeapException(format("Cannot create a new URI from proxy uri '%s'", uri), e);
        }
        String username = (proxyConfig.get(CONFIG_PROXY_USERNAME)
                                      .as(evaluatedWithHeapProperties()))
                .asString();

        // Without a username the proxy is used without credentials, and a passwordSecretId given
        // in that case is rejected as a configuration error.
        if (username == null) {
            if (proxyConfig.isDefined(CONFIG_PROXY_PASSWORD_SECRET_ID)) {
                // inform the admin that they have not used the expected configuration
                throw new JsonValueException(proxyConfig.get("username"),
                                             "must be set when a " + CONFIG_PROXY_PASSWORD_SECRET_ID
                                                     + " is set");
            }
            return new CustomProxyOptions(proxyUri);
        } else {
            // With a username, both secretsProvider and passwordSecretId are required; the
            // password comes from an active secret reference created by that provider.
            SecretsProvider secretsProvider =
                    proxyConfig.get(CONFIG_SECRETS_PROVIDER)
                               .required()
                               .as(secretsProvider(heap));
            SecretReference<GenericSecret> secretReference =
                    secretsProvider.createActiveReference(proxyConfig.get(CONFIG_PROXY_PASSWORD_SECRET_ID)
                                                                     .as(evaluatedWithHeapProperties())
                                                                     .required()
                                                                     .as(purposeOf(GenericSecret.class)));
            return new CustomProxyOptions(proxyUri, username, secretReference);
        }
    }
}
