package org.braledex.openig.tools.notifications.ws;

import java.io.IOException;
import java.util.function.Consumer;

import org.braledex.json.JsonValue;
import org.braledex.util.promise.Promise;

/**
 * Bridges one WebSocket connection to the AM link layer. The promise from start tracks the whole
 * connection rather than its opening, so the open is signalled only through onOpen.
 */
public interface WebSocketAdapter {

    /**
     * Start the WebSocket implementation.
     *
     * @param onOpen
     *         Handler that is called when a connection is opened over the WebSocket.
     * @param onMessage
     *         Handler that is called when a JSON message is received over the WebSocket.
     * @return A promise that is resolved when the connection is closed or is in error.
     */
    public abstract Promise<Void, Exception> start(Runnable onOpen, Consumer<JsonValue> onMessage);

    /**
     * Close the WebSocket connection.
     *
     * @return a promise resolved when the WebSocket connection is closed.
     */
    public abstract Promise<Void, Exception> close();

    /**
     * Send an object over the WebSocket as JSON.
     *
     * @param msg
     *         Object to send over the WebSocket.
     * @return a promise resolved when the message is sent to the remote, or in case of error while sending the message.
     */
    public abstract Promise<Void, IOException> sendObject(Object msg);

}
