package org.braledex.openig.http.handler;

import org.braledex.http.handler.HttpClientHandler;
import org.braledex.json.JsonValue;
import org.braledex.util.Option;

/** Options to configure the HTTP client handler. */
public final class HttpOptions {
    /** Number of selectors. */
    public static final Option<Integer> OPTION_NUMBER_OF_SELECTORS = Option.withDefault(2);

    /**
     * Protocol version used, see {@link HttpProtocolVersion}. No default value.
     */
    public static final Option<HttpProtocolVersion> OPTION_HTTP_VERSION = Option.of(HttpProtocolVersion.class, null);

    /** Whether to use HTTP/2 with prior knowledge (cleartext "h2c"). */
    public static final Option<Boolean> OPTION_HTTP2_PRIOR_KNOWLEDGE = Option.withDefault(false);

    /** Whether to enable ALPN. */
    public static final Option<Boolean> OPTION_ENABLE_ALPN = Option.withDefault(true);

    /** Size of the wait queue, by default the square of the default maximum number of connections. */
    public static final Option<Integer> OPTION_WAIT_QUEUE_SIZE =
            Option.withDefault((int) Math.pow(HttpClientHandler.OPTION_MAX_CONNECTIONS.getDefaultValue(), 2));

    /** Vert.x client configuration. */
    public static final Option<JsonValue> OPTION_VERTX_CLIENT_CONFIG = Option.withDefault(
            JsonValue.json(JsonValue.object()));

    /**
     * Holds option constants only, so it is never instantiated. The wait queue default is computed
     * once when this class loads: it is the square of the library's default maximum connections.
     * Configuring a different maximum later does not change it.
     */
    private HttpOptions() {
    }
}
