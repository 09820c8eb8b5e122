// Stand-in for the outside HTTP library's Vert.x binding: conversions between the library's types and Vert.x's.
package org.braledex.http.vertx;

import java.net.URI;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import io.vertx.core.MultiMap;
import io.vertx.core.http.HttpClientOptions;
import io.vertx.core.http.HttpVersion;
import io.vertx.core.http.WebSocketClientOptions;
import io.vertx.core.json.JsonObject;
import io.vertx.core.net.ClientOptionsBase;
import io.vertx.core.net.KeyCertOptions;
import io.vertx.core.net.ProxyOptions;
import io.vertx.core.net.ProxyType;
import io.vertx.core.net.TrustOptions;

import org.braledex.http.handler.HttpClientHandler;
import org.braledex.http.handler.HttpClientHandler.HostnameVerifier;
import org.braledex.http.handler.HttpClientHandler.ProxyInfo;
import org.braledex.http.protocol.Headers;
import org.braledex.http.vertx.client.ChfKeyCertOptions;
import org.braledex.http.vertx.client.ChfTrustOptions;
import org.braledex.json.JsonValue;
import org.braledex.json.JsonValueException;
import org.braledex.openig.http.handler.HttpOptions;
import org.braledex.openig.http.handler.HttpProtocolVersion;
import org.braledex.secrets.credentials.PrincipalAndSecret;
import org.braledex.util.Function;
import org.braledex.util.Options;
import org.braledex.util.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Conversions between the HTTP library's types and Vert.x's.
 * <p>
 * The client options are built from the {@code vertx} client configuration
 * ({@link HttpOptions#OPTION_VERTX_CLIENT_CONFIG}, Vert.x option names), then completed from the
 * {@link HttpClientHandler} options: a setting the {@code vertx} configuration names keeps its value there, the
 * TLS key and trust managers, protocols and cipher suites are applied whenever they are set.
 */
public final class VertxUtils {

    private static final Logger logger = LoggerFactory.getLogger(VertxUtils.class);

    private VertxUtils() {
    }

    /**
     * Returns a function converting a JSON object to a Vert.x {@link JsonObject} (a copy).
     *
     * @return the function, giving {@code null} for a null value
     */
    public static Function<JsonValue, JsonObject, JsonValueException> jsonObject() {
        return value -> value.isNull() ? null : new JsonObject(new LinkedHashMap<>(value.expect(Map.class).asMap()));
    }

    /**
     * Returns the port of a URI, or the default port of its scheme (443 for https and wss, 80 otherwise).
     *
     * @param uri the URI
     * @return the port
     */
    public static int port(final URI uri) {
        if (uri.getPort() != -1) {
            return uri.getPort();
        }
        final String scheme = uri.getScheme();
        return "https".equalsIgnoreCase(scheme) || "wss".equalsIgnoreCase(scheme) ? 443 : 80;
    }

    /**
     * Returns the headers as a Vert.x multi-map, each value of each header as an entry.
     *
     * @param headers the headers
     * @return a new case-insensitive multi-map
     */
    public static MultiMap multiMapOf(final Headers headers) {
        final MultiMap map = MultiMap.caseInsensitiveMultiMap();
        headers.asMapOfHeaders().forEach((name, header) -> map.add(name, header.getValues()));
        return map;
    }

    /**
     * Returns the Vert.x WebSocket client options that the HTTP client options describe.
     *
     * @param options the HTTP client options
     * @param logger the logger reporting the proxy settings
     * @return new WebSocket client options
     */
    public static WebSocketClientOptions webSocketClientOptions(final Options options, final Logger logger) {
        final JsonObject vertx = vertxConfig(options);
        final WebSocketClientOptions result = base(new WebSocketClientOptions(vertx), vertx, options, logger);
        if (!vertx.containsKey("verifyHost")) {
            result.setVerifyHost(options.get(HttpClientHandler.OPTION_HOSTNAME_VERIFIER) == HostnameVerifier.STRICT);
        }
        return result;
    }

    /**
     * Returns the Vert.x HTTP client options that the HTTP client options describe: timeouts, pool, connection
     * reuse, TLS, HTTP version and ALPN, proxy.
     *
     * @param options the HTTP client options
     * @return new HTTP client options
     */
    public static HttpClientOptions httpClientOptions(final Options options) {
        final JsonObject vertx = vertxConfig(options);
        final HttpClientOptions result = base(new HttpClientOptions(vertx), vertx, options, logger);
        if (!vertx.containsKey("verifyHost")) {
            result.setVerifyHost(options.get(HttpClientHandler.OPTION_HOSTNAME_VERIFIER) == HostnameVerifier.STRICT);
        }
        if (!vertx.containsKey("maxPoolSize")) {
            result.setMaxPoolSize(options.get(HttpClientHandler.OPTION_MAX_CONNECTIONS));
        }
        if (!vertx.containsKey("maxWaitQueueSize")) {
            result.setMaxWaitQueueSize(options.get(HttpOptions.OPTION_WAIT_QUEUE_SIZE));
        }
        if (!vertx.containsKey("keepAlive")) {
            result.setKeepAlive(options.get(HttpClientHandler.OPTION_REUSE_CONNECTIONS));
        }
        if (!vertx.containsKey("keepAliveTimeout")) {
            // Vert.x counts whole seconds, 0 meaning for ever
            final long ttl = options.get(HttpClientHandler.OPTION_POOLED_CONNECTION_TTL);
            result.setKeepAliveTimeout(ttl < 0 ? 0 : (int) Math.max(1, Math.min(Integer.MAX_VALUE,
                                                                                  (ttl + 999) / 1000)));
        }
        if (!vertx.containsKey("useAlpn")) {
            result.setUseAlpn(options.get(HttpOptions.OPTION_ENABLE_ALPN));
        }
        if (!vertx.containsKey("protocolVersion")) {
            final HttpProtocolVersion version = options.get(HttpOptions.OPTION_HTTP_VERSION);
            final boolean priorKnowledge = options.get(HttpOptions.OPTION_HTTP2_PRIOR_KNOWLEDGE);
            if (version == HttpProtocolVersion.HTTP_2 || (version == null && priorKnowledge)) {
                // Over TLS, ALPN negotiates the version; in clear text, prior knowledge or an upgrade
                result.setProtocolVersion(HttpVersion.HTTP_2).setHttp2ClearTextUpgrade(!priorKnowledge);
            } else {
                result.setProtocolVersion(HttpVersion.HTTP_1_1);
            }
        }
        return result;
    }

    private static JsonObject vertxConfig(final Options options) {
        final JsonValue config = options.get(HttpOptions.OPTION_VERTX_CLIENT_CONFIG);
        final JsonObject json = config == null ? null : config.as(jsonObject());
        return json == null ? new JsonObject() : json;
    }

    /** Applies the settings WebSocket and HTTP clients share. */
    private static <T extends ClientOptionsBase> T base(final T target, final JsonObject vertx, final Options options,
                                                        final Logger logger) {
        if (!vertx.containsKey("connectTimeout")) {
            target.setConnectTimeout((int) millis(options.get(HttpClientHandler.OPTION_CONNECT_TIMEOUT)));
        }
        if (!vertx.containsKey("idleTimeout")) {
            target.setIdleTimeout((int) millis(options.get(HttpClientHandler.OPTION_SO_TIMEOUT)))
                  .setIdleTimeoutUnit(TimeUnit.MILLISECONDS);
        }
        final KeyCertOptions keys =
                ChfKeyCertOptions.keyCertOptions(options.get(HttpClientHandler.OPTION_KEY_MANAGERS));
        if (keys != null) {
            target.setKeyCertOptions(keys);
        }
        final TrustOptions trust = ChfTrustOptions.trustOptions(options);
        if (trust != null) {
            target.setTrustOptions(trust);
        }
        final List<String> protocols = options.get(HttpClientHandler.OPTION_SSL_ENABLED_PROTOCOLS);
        if (protocols != null && !protocols.isEmpty()) {
            target.setEnabledSecureTransportProtocols(new LinkedHashSet<>(protocols));
        }
        final List<String> cipherSuites = options.get(HttpClientHandler.OPTION_SSL_CIPHER_SUITES);
        if (cipherSuites != null) {
            cipherSuites.forEach(target::addEnabledCipherSuite);
        }
        if (!vertx.containsKey("proxyOptions")) {
            final ProxyInfo proxy = options.get(HttpClientHandler.OPTION_PROXY);
            if (proxy != null) {
                target.setProxyOptions(proxyOptions(proxy));
                logger.debug("Using the proxy {}", proxy.getUri());
            } else if (options.get(HttpClientHandler.OPTION_PROXY_SYSTEM)) {
                systemProxy(target, logger);
            }
        }
        return target;
    }

    /** The proxy that the JVM's https.proxyHost (else http.proxyHost) system properties give. */
    private static void systemProxy(final ClientOptionsBase target, final Logger logger) {
        for (final String scheme : List.of("https", "http")) {
            final String host = System.getProperty(scheme + ".proxyHost");
            if (host != null && !host.isEmpty()) {
                final int port = Integer.getInteger(scheme + ".proxyPort", "https".equals(scheme) ? 443 : 80);
                target.setProxyOptions(new ProxyOptions().setType(ProxyType.HTTP).setHost(host).setPort(port));
                final String nonProxyHosts = System.getProperty("http.nonProxyHosts");
                if (nonProxyHosts != null && !nonProxyHosts.isEmpty()) {
                    target.setNonProxyHosts(Arrays.asList(nonProxyHosts.split("\\|")));
                }
                logger.debug("Using the system proxy {}:{}", host, port);
                return;
            }
        }
        logger.debug("The system proxy is asked for, but no proxy system property is set");
    }

    /** The proxy at the URI, with the user name and password its credentials give (read now). */
    private static ProxyOptions proxyOptions(final ProxyInfo proxy) {
        final URI uri = proxy.getUri();
        final ProxyOptions result = new ProxyOptions().setType(ProxyType.HTTP)
                                                      .setHost(uri.getHost())
                                                      .setPort(uri.getPort() != -1 ? uri.getPort() : 80);
        final PrincipalAndSecret credentials = proxy.getCredentials() == null ? null : proxy.getCredentials().get();
        if (credentials != null) {
            result.setUsername(credentials.principal())
                  .setPassword(credentials.secret().revealAsUtf8(String::new));
        }
        return result;
    }

    private static long millis(final Duration duration) {
        return duration == null || duration.isUnlimited()
                ? 0 : Math.min(Integer.MAX_VALUE, duration.to(TimeUnit.MILLISECONDS));
    }
}
