package org.braledex.openig.tools.notifications.ws;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;

import org.braledex.json.JsonValue;
import org.braledex.util.promise.Promise;
import org.braledex.util.time.Duration;

/**
 * Public API for a WebSocket client.
 * <ul>
 *     <li>User may register various handler to control all aspects of the WebSocket lifecycles</li>
 *     <li>User may send request objects and awaits asynchronous result of the send operations</li>
 *     <li>User may register an exception handler</li>
 *     <li>User may register an handler to invoke callback upon incoming messages</li>
 *     <li>User may register an handler to invoke callback when the connection is closed</li>
 * </ul>
 */
public interface WebSocketAdapter extends Closeable {

    /**
     * Start the client. At that point, the client starts to connecting to the server.
     */
    WebSocketAdapter start();

    /**
     * Close the client and any ongoing connections to the server.
     */
    @Override
    void close() throws IOException;

    /**
     * Asynchronously sends the object to the server.
     *
     * @param request
     *         object to asynchronously write to server.
     *
     * @return a Promise with the result of the asynchronous write operation.
     */
    Promise<Void, IOException> sendObject(Object request);

    /**
     * Handler that will be invoked when the connection to the server has been opened.
     *
     * @return the websocket adapter.
     */
    WebSocketAdapter openHandler(Consumer<WebSocketAdapter> openHandler);

    /**
     * Handler that will be invoked when the connection to the server has either been lost or terminated because
     * the client has requested the websocket to close.
     *
     * @return the websocket adapter.
     */
    WebSocketAdapter closeHandler(Consumer<Void> reason);

    /**
     * Handler that will be invoked when messages are received from the server.
     *
     * @return the websocket adapter.
     */
    WebSocketAdapter messageHandler(Consumer<JsonValue> messageHandler);

    /**
     * Handler that will be invoked when an exception has occurred with the websocket process.
     *
     * @return the websocket adapter.
     */
    WebSocketAdapter exceptionHandler(Consumer<Throwable> exceptionHandler);

    /**
     * Subprotocols that are to be proposed to the server.
     *
     * @param subprotocols subprotocol names
     * @return the websocket adapter.
     */
    WebSocketAdapter subprotocols(List<String> subprotocols);

    /**
     * Credentials to pass in the WebSocket handshake.
     *
     * @return the websocket adapter.
     */
    WebSocketAdapter ssoHeader(String ssoHeaderName, String ssoToken);

    /**
     * Delay between two reconnection. WebSockets must reconnect if they are disconnected from the server.
     * This parameter changes the delay between every two reconnection attempts.
     *
     * @param reconnectDelay if set to {@code null}, no reconnection is attempted
     *
     * @return the websocket adapter.
     */
    WebSocketAdapter reconnect(Duration reconnectDelay);
}
