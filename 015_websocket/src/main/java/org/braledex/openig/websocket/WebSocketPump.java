/*
 * Forwards frames one way, from a source WebSocket to a peer, pausing the source while the peer's
 * write queue is full and resuming it on drain. A one-shot promise records the source's close
 * code, whichever comes first: a close frame, a socket close or a failed forward. When the promise
 * completes, the pump detaches its handlers from the source and passes the code to the configured
 * callback. The close handler is installed in the constructor, but frames are forwarded only after
 * start.
 */
package org.braledex.openig.websocket;

import io.vertx.core.Handler;
import io.vertx.core.Promise;
import io.vertx.core.http.WebSocketBase;
import io.vertx.core.http.WebSocketFrame;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Forwards the frames received on a source WebSocket to a peer WebSocket, with flow control.
 * <p>
 * A {@code sourceWebSocketClosedHandler} call-back can be set to be notified with the close code
 * once the source WebSocket is closed.
 **/
class WebSocketPump {

    private static final Logger logger = LoggerFactory.getLogger(WebSocketPump.class);

    private final WebSocketBase sourceWebSocket;
    private final WebSocketBase peerWebSocket;
    /**
     * Completed only through tryComplete, so the first recorded close code wins and later ones are
     * ignored.
     */
    private final Promise<Short> sourceWebSocketClosedNotification;
    private final WebSocketProxyPumpMetrics peerWebSocketProxyPumpMetrics;
    private final WebSocketProxyPumpMetrics sourceWebSocketProxyPumpMetrics;
    /**
     * Defaults to a no-op, so a pump without a callback still stops cleanly.
     */
    private Handler<Short> sourceClosedHandler = closeCode -> { };

    WebSocketPump(WebSocketBase sourceWebSocket,
                  WebSocketBase peerWebSocket,
                  WebSocketProxyPumpMetrics sourceWebSocketProxyPumpMetrics,
                  WebSocketProxyPumpMetrics peerWebSocketProxyPumpMetrics) {
        this.sourceWebSocket = Objects.requireNonNull(sourceWebSocket);
        this.peerWebSocket = Objects.requireNonNull(peerWebSocket);
        this.sourceWebSocketProxyPumpMetrics = Objects.requireNonNull(sourceWebSocketProxyPumpMetrics);
        this.peerWebSocketProxyPumpMetrics = Objects.requireNonNull(peerWebSocketProxyPumpMetrics);
        this.sourceWebSocketClosedNotification = Promise.promise();

        // Registered in the constructor so a close before start is still recorded; start then sees
        // a completed future and acts at once.
        sourceWebSocket.closeHandler(ignore -> sourceWebSocketClosedNotification.tryComplete(sourceWebSocket.closeStatusCode()));
    }

    /**
     * Set a callback handler that is invoked with the close code when the source WebSocket is closed.
     */
    WebSocketPump sourceWebSocketClosedHandler(Handler<Short> sourceClosedHandler) {
        this.sourceClosedHandler = Objects.requireNonNull(sourceClosedHandler);
        return this;
    }

    WebSocketPump start() {
        // Only success triggers stop and the callback; nothing in this class fails the promise.
        sourceWebSocketClosedNotification.future()
            .onComplete(ar -> {
                if (ar.succeeded()) {
                    stop();
                    sourceClosedHandler.handle(ar.result());
                }
             });

        // One handler is reused for every pause; each drainHandler call replaces the peer's
        // previous drain handler.
        Handler<Void> resumeSource = ignore -> sourceWebSocket.resume();
        sourceWebSocket.frameHandler(frame -> {

            // Every frame, close frames included, is counted as received on the source side.
            sourceWebSocketProxyPumpMetrics.frameReceived(frame.type());

            // Close frames are not forwarded; the code goes to the close callback, which the
            // coordinator uses to close the peer with it.
            if (frame.isClose()) {
                short closeCode = frame.closeStatusCode();
                sourceWebSocketClosedNotification.tryComplete(closeCode);
                logger.trace("WebSocket pump {} received close frame with code {}",
                             System.identityHashCode(this),
                             closeCode);
                return;
            }

            // The guard avoids computing the frame type label when trace logging is off.
            if (logger.isTraceEnabled()) {
                logger.trace("WebSocket pump {} received {} frame", System.identityHashCode(this), frameType(frame));
            }

            // writeFrame is asynchronous, so the sent metric or the failure handling runs later,
            // possibly after further frames have been queued.
            peerWebSocket.writeFrame(frame).andThen(ar -> {
                if (ar.succeeded()) {
                    peerWebSocketProxyPumpMetrics.frameSent(frame.type());
                } else {
                    Throwable cause = ar.cause();
                    logger.warn(
                            "WebSocket pump {} failed to write {} frame to peer. " +
                            "Consider checking WebSocket configuration - e.g. frame-size and message-size: {}: {}",
                            System.identityHashCode(this),
                            frameType(frame),
                            cause.getClass().getName(),
                            cause.getMessage());
                    // A failed write closes the source with 1011 and completes the notification,
                    // so the close callback also brings down the peer.
                    closeSourceWebSocketAbnormally();
                    peerWebSocketProxyPumpMetrics.error(cause);
                }
            });
            // Checked after queuing the frame; once the peer's queue is full, reading from the
            // source stops until the peer drains.
            if (peerWebSocket.writeQueueFull()) {
                sourceWebSocket.pause();
                peerWebSocket.drainHandler(resumeSource);
            }
        });
        return this;
    }

    /**
     * Only used for logging; any frame that is neither text nor binary is labelled continuation.
     */
    private static String frameType(WebSocketFrame frame) {
        String frameType = "continuation";
        if (frame.isText()) {
            frameType = "text";
        } else if (frame.isBinary()) {
            frameType = "binary";
        }
        return frameType;
    }

    /**
     * Stop the pump. The pump will remove all the handlers it has set on the receiver.
     */
    WebSocketPump stop() {
        // Handlers are cleared only while the source is still open; on a closed source they are
        // left in place.
        if (!sourceWebSocket.isClosed()) {
            sourceWebSocket.frameHandler(null);
            sourceWebSocket.endHandler(null);
            sourceWebSocket.closeHandler(null);
        }
        return this;
    }

    void closeSourceWebSocketAbnormally() {
        // Completing the promise directly fires the callback with 1011 without waiting for the
        // close handler; if a code was already recorded, it keeps precedence.
        sourceWebSocket.close((short) 1011);
        sourceWebSocketClosedNotification.tryComplete((short) 1011);
    }
}
