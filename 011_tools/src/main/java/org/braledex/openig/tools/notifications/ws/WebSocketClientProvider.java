package org.braledex.openig.tools.notifications.ws;

import java.io.IOException;

import org.braledex.json.JsonValue;
import org.braledex.openig.tools.ClientTlsOptions;
import org.braledex.openig.tools.ProxyOptions;
import org.braledex.util.time.Duration;

/**
 * This interface is used to get a {@link HttpWebSocketClient} object able to connect to AM WebSocket server.
 */
public interface WebSocketClientProvider {

    /**
     * Creates a new WebSocket client following the arguments supplied.
     *
     * @param clientTls
     *         The TLS connection options.
     * @param proxyOptions
     *         The proxy connection options.
     * @param connectTimeout
     *         The connection timeout.
     * @param idleTimeout
     *         The idle timeout.
     * @param jsonValue
     *         Additional configuration.
     * @return a new WebSocket client.
     */
    HttpWebSocketClient newClient(ClientTlsOptions clientTls,
                                  ProxyOptions proxyOptions,
                                  Duration connectTimeout,
                                  Duration idleTimeout,
                                  JsonValue jsonValue) throws IOException;

}
