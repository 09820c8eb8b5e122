/*
 * Builds the filter chain for the reverse-proxy form of the HTTP client handler, adding WebSocket
 * support when websocket.enabled is true. filters reads that flag and puts the handshake detector
 * first and the WebSocket proxy filter last, around the fixed response and resilience filters. It
 * also remembers the proxy filter in a field. That filter gets its own Options, which
 * toWebSocketOptions derives from a copy of the client options with the websocket settings layered
 * on top. destroy closes the remembered filter before the superclass cleanup.
 */
package org.braledex.openig.handler;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.braledex.http.Filter;
import org.braledex.http.handler.HttpClientHandler;
import org.braledex.json.JsonValue;
import org.braledex.json.JsonValueFunctions;
import org.braledex.openig.heap.HeapException;
import org.braledex.openig.http.handler.HttpOptions;
import org.braledex.openig.model.type.service.TypeInfo;
import org.braledex.openig.providers.WebSocketProxyFilterProvider;
import org.braledex.openig.tools.ClientTlsOptions;
import org.braledex.openig.tools.ProxyOptions;
import org.braledex.openig.util.JsonValues;
import org.braledex.util.Closeables;
import org.braledex.util.LambdaExceptionUtils;
import org.braledex.util.Option;
import org.braledex.util.Options;

/**
 * Creates and initializes an HTTP client handler in a heap environment.
 *
 */
@TypeInfo(ReverseProxyHandlerTypeProvider.class)
public class ReverseProxyHandlerHeaplet extends HttpClientHandlerHeaplet {

    // Configuration
    /** Server side WebSocket Filter configuration name. */
    public static final String CONFIG_WEBSOCKET = "websocket";

    /** Server side WebSocket Filter sub-configuration names. */
    static final String CONFIG_WEBSOCKET_CONNECTION_TIMEOUT = "connectionTimeout";
    /**
     * Keys read under the websocket object. ReverseProxyHandlerTypeProvider declares attributes
     * with the same names.
     */
    static final String CONFIG_WEBSOCKET_ENABLED = "enabled";
    static final String CONFIG_WEBSOCKET_SO_TIMEOUT = "soTimeout";
    static final String CONFIG_WEBSOCKET_TLS = "tls";
    static final String CONFIG_WEBSOCKET_VERTX = "vertx";
    static final String CONFIG_WEBSOCKET_PROXY_OPTIONS = "proxyOptions";
    static final String CONFIG_WEBSOCKET_NUMBER_OF_SELECTORS = "numberOfSelectors";

    // Default values
    /** Default server side WebSocket filter enabled flag. */
    static final boolean WEBSOCKET_ENABLED_DEFAULT = false;

    /** The WebSocket filter that is created and added in the filter chain when WebSocket support is enabled. */
    private Filter websocketFilter;

    /**
     * Starts from the client handler's options, so the WebSocket connection inherits timeouts,
     * TLS, hostname verification, proxy and Vert.x settings, then overrides each one the websocket
     * object sets. For example, a client soTimeout of 10 seconds with a websocket soTimeout of 1
     * minute gives the WebSocket connection 1 minute. A connectionTimeout left out keeps the
     * client's value.
     */
    private Options toWebSocketOptions(final JsonValue webSocket, final Options optionsBase) throws HeapException {
        final Options wsOptions = copyFrom(optionsBase,
                HttpClientHandler.OPTION_SO_TIMEOUT,
                HttpClientHandler.OPTION_CONNECT_TIMEOUT,
                HttpClientHandler.OPTION_TRUST_MANAGERS,
                HttpClientHandler.OPTION_KEY_MANAGERS,
                HttpClientHandler.OPTION_SSLCONTEXT_ALGORITHM,
                HttpClientHandler.OPTION_SSL_CIPHER_SUITES,
                HttpClientHandler.OPTION_SSL_ENABLED_PROTOCOLS,
                HttpOptions.OPTION_VERTX_CLIENT_CONFIG,
                HttpClientHandler.OPTION_HOSTNAME_VERIFIER,
                HttpClientHandler.OPTION_PROXY);

        // Optional durations: when the key is absent, the value copied from the client options
        // stays in place.
        webSocket.get(CONFIG_WEBSOCKET_SO_TIMEOUT).as(evaluatedWithHeapProperties())
                .as(JsonValues.optionalOf(JsonValueFunctions.duration()))
                .ifPresent(timeout -> wsOptions.set(HttpClientHandler.OPTION_SO_TIMEOUT, timeout));

        webSocket.get(CONFIG_WEBSOCKET_CONNECTION_TIMEOUT).as(evaluatedWithHeapProperties())
                .as(JsonValues.optionalOf(JsonValueFunctions.duration()))
                .ifPresent(timeout -> wsOptions.set(HttpClientHandler.OPTION_CONNECT_TIMEOUT, timeout));

        // numberOfSelectors is not in the copied list, so unless it is set here it keeps its value
        // from Options.defaultOptions().
        webSocket.get(CONFIG_WEBSOCKET_NUMBER_OF_SELECTORS).as(evaluatedWithHeapProperties())
                .as(JsonValues.optional())
                .ifPresent(selectors -> wsOptions.set(HttpOptions.OPTION_NUMBER_OF_SELECTORS, selectors.asInteger()));

        // A tls value is resolved as a ClientTlsOptions heap object, and rethrowFunction lets the
        // checked HeapException from that lookup escape the Optional.map lambda. When present, it
        // replaces all six TLS-related options together, so none of the client's TLS settings are
        // mixed with it.
        webSocket.get(CONFIG_WEBSOCKET_TLS).as(JsonValues.optional())
                .map(LambdaExceptionUtils.rethrowFunction(
                        tls -> tls.as(JsonValues.requiredHeapObject(heap, ClientTlsOptions.class))))
                .ifPresent(tlsOptions -> {
                    wsOptions.set(HttpClientHandler.OPTION_SSLCONTEXT_ALGORITHM, tlsOptions.getAlgorithm());
                    wsOptions.set(HttpClientHandler.OPTION_SSL_ENABLED_PROTOCOLS, tlsOptions.getEnabledProtocolsList());
                    wsOptions.set(HttpClientHandler.OPTION_SSL_CIPHER_SUITES, tlsOptions.getCipherSuitesList());
                    wsOptions.set(HttpClientHandler.OPTION_KEY_MANAGERS, tlsOptions.getKeyManagers());
                    wsOptions.set(HttpClientHandler.OPTION_TRUST_MANAGERS, tlsOptions.getTrustManagers());
                    wsOptions.set(HttpClientHandler.OPTION_HOSTNAME_VERIFIER, tlsOptions.getHostnameVerifier());
                });

        // Sets the Vert.x client config option to the evaluated vertx node, replacing the value
        // copied from the client options.
        webSocket.get(CONFIG_WEBSOCKET_VERTX)
                .as(evaluatedWithHeapProperties())
                .as(vertxConfig -> wsOptions.set(HttpOptions.OPTION_VERTX_CLIENT_CONFIG, vertxConfig));

        // Optional.ofNullable covers a null result from the optional lookup. When a ProxyOptions
        // object is returned, it writes its own settings into wsOptions.
        Optional.ofNullable(webSocket.get(CONFIG_WEBSOCKET_PROXY_OPTIONS)
                        .as(JsonValues.optionalHeapObject(heap, ProxyOptions.class)))
                .ifPresent(proxyOptions -> proxyOptions.configure(wsOptions));
        return wsOptions;
    }

    /**
     * Returns fresh default Options holding only the listed options' values from source. Any
     * option not listed is not carried over.
     */
    private static Options copyFrom(Options source, Option<?>... options) {
        Options target = Options.defaultOptions();
        for (Option<?> option : options) {
            copy(source, target, option);
        }
        return target;
    }

    // need the capture
    private static <T> void copy(Options source, Options target,  Option<T> option) {
        // Binding the Option<?> wildcard to T lets get and set agree on one value type, so the
        // copy compiles without a cast.
        target.set(option, source.get(option));
    }

    @Override
    protected List<Filter> filters(final Options options) throws HeapException {

        List<Filter> filters = new ArrayList<>();

        final JsonValue websocket = config.get(CONFIG_WEBSOCKET);
        // websocket.enabled is evaluated with heap properties and defaults to false, so WebSocket
        // filters are added only when explicitly enabled.
        final boolean wsEnabled = websocket.get(CONFIG_WEBSOCKET_ENABLED)
                .as(evaluatedWithHeapProperties()).defaultTo(WEBSOCKET_ENABLED_DEFAULT).asBoolean();

        // The provider is looked up from the heap on every call, even when WebSocket support is
        // disabled.
        final WebSocketProxyFilterProvider provider = heap.get("WebSocketProxyFilterProvider", WebSocketProxyFilterProvider.class);

        // The handshake detector is placed first in the list, ahead of the response filters. The
        // proxy filter is added last, after LogCauseFilter.
        if (wsEnabled) {
            filters.add(provider.newWebSocketHandshakeDetectorFilter());
        }

        filters.add(new SseResponseSupportFilter());
        filters.add(new HopByHopHeadersRemovalFilter());
        filters.add(new BadGatewayFilter());

        // Circuit-breaker and retry filters are added only when the configuration yields them, and
        // they sit between BadGatewayFilter and LogCauseFilter.
        circuitBreakerFilter(config).ifPresent(filters::add);
        retryFilter(config, meterRegistryHolder()).ifPresent(filters::add);

        filters.add(new LogCauseFilter());

        if (wsEnabled) {
            // Kept in a field so destroy can close it. If filters runs again, the field holds only
            // the newest filter.
            websocketFilter = provider.newWebSocketProxyFilter(toWebSocketOptions(websocket, options), meterRegistryHolder());
            filters.add(websocketFilter);
        }

        return filters;
    }

    @Override
    protected String getType() {
        return "ReverseProxyHandler";
    }

    @Override
    public void destroy() {
        // The instanceof check also skips the close when WebSocket support was disabled and the
        // field is still null.
        if (websocketFilter instanceof Closeable) {
            Closeables.closeSilently(((Closeable) websocketFilter));
        }
        super.destroy();
    }
}
