package org.braledex.openig.tools.notifications.ws;

import java.io.IOException;

import org.braledex.openig.tools.ClientTlsOptions;

/**
 * A port of HTTP/WebSocket clients agnostic from the underlying implementation.
 * Clients are closeable as their life-cycles and bound to the HTTP/WebSocket 'carrier', that is, the TCP client
 * connections they instantiate, thus their lifecycles.
 */
public interface WebSocketClientProvider {

    /**
     * Build a new {@link HttpWebSocketClient} instance for a given TLS options. This client will instantiate WebSockets.
     *
     * @param tlsOptions
     *         TLS options to apply to the WebSocket client
     *
     * @return a new {@link HttpWebSocketClient} to build {@link WebSocketAdapter} entities for this client
     *
     * @throws IOException
     *         if the client can't be instantiated
     */
    HttpWebSocketClient newClient(ClientTlsOptions tlsOptions) throws IOException;
}
