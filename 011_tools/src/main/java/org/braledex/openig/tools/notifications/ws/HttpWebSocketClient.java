package org.braledex.openig.tools.notifications.ws;

import java.io.Closeable;

/**
 * The WebSocket client interface.
 */
public interface HttpWebSocketClient extends Closeable {

    /**
     * Create a new {@link WebSocketAdapter}.
     *
     * @param webSocketConf
     *         The configuration of the WebSocket.
     * @return A new {@link WebSocketAdapter}.
     */
    public abstract WebSocketAdapter newWebSocket(final WebSocketAdapterConfiguration webSocketConf);

    /**
     * Overridden without the IOException of Closeable, so callers such as Closeables.closeSilently
     * need not handle a checked exception.
     */
    @Override
    public abstract void close();

}
