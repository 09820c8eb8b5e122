package org.braledex.openig.websocket.vertx;

import io.vertx.core.Handler;
import io.vertx.core.Promise;
import io.vertx.core.http.WebSocketBase;
import io.vertx.core.http.WebSocketFrame;

import org.braledex.util.Reject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WebSocket frame pump from source to peer.
 * <p>
 * Supports handling of a Close Frame message.
 */
class WebSocketPump {
    /** Logger. */
    private final static Logger logger = LoggerFactory.getLogger(WebSocketPump.class);

    private final WebSocketBase sourceWebSocket;
    private final WebSocketBase peerWebSocket;
    /** To propagate the details when {@link #sourceWebSocket} is closed. */
    private final Promise<Short> sourceWebSocketClosedNotification;
    /**
     * A no-op default lets start() run when no handler was set.
     */
    private Handler<Short> sourceClosedHandler = closeCode -> {};

    /**
     * Creates a new pump.
     *
     * @param sourceWebSocket
     *         {@link WebSocketBase} serving as a source
     * @param peerWebSocket
     *         peer {@link WebSocketBase} to write parsed frame messages
     */
    WebSocketPump(WebSocketBase sourceWebSocket, WebSocketBase peerWebSocket) {
        this.sourceWebSocket = Reject.checkNotNull(sourceWebSocket);
        this.peerWebSocket = Reject.checkNotNull(peerWebSocket);
        // Completed at most once, by whichever comes first: the close handler, a received close
        // frame, or an abnormal close.
        this.sourceWebSocketClosedNotification = Promise.promise();
        // guard against the multiple notifications during degraded conditions, e.g. "Duplicate close frame"
        // we just take unconditional snapshot of close frame in order not to lose its data
        sourceWebSocket.closeHandler(ignore -> sourceWebSocketClosedNotification.tryComplete(sourceWebSocket
                                                                                                    .closeStatusCode()));
    }

    /**
     * Sets {@link Handler} to be notified when source WebSocket is closed with its close code.
     *
     * @param sourceClosedHandler
     *         {@link Handler} to be notified when source WebSocket is closed with its close code
     * @return pump instance
     */
    WebSocketPump sourceWebSocketClosedHandler(Handler<Short> sourceClosedHandler) {
        // Read only when the close notification fires, so it takes effect if set before the source
        // closes.
        this.sourceClosedHandler = Reject.checkNotNull(sourceClosedHandler);
        return this;
    }

    WebSocketPump start() {
        // Handlers are detached before the close handler runs, so no frames are relayed after
        // close.
        sourceWebSocketClosedNotification.future().onComplete(ar -> {
            // may never happen but let's be resilient
            if (ar.succeeded()) {
                stop();
                sourceClosedHandler.handle(ar.result());
            }
        });
        // Resumes the paused source once the peer's write queue drains.
        Handler<Void> resumeSource = ignored -> sourceWebSocket.resume();
        // evaluate frame type and relay to peer
        sourceWebSocket.frameHandler(frame -> {
            // check if it is a Close Frame
            if (frame.isClose()) {
                // Close frames are not forwarded. The peer is closed through the close handler
                // with this code.
                short closeCode = frame.closeStatusCode();
                sourceWebSocketClosedNotification.tryComplete(closeCode);
                logger.trace("WebSocket pump {} received close frame with code {}",
                             System.identityHashCode(this),
                             closeCode);
                return;
            }
            if (logger.isTraceEnabled()) {
                logger.trace("WebSocket pump {} received {} frame", System.identityHashCode(this), frameType(frame));
            }
            // send it
            peerWebSocket.writeFrame(frame, ar -> {
                if (ar.failed()) {
                    Throwable cause = ar.cause();
                    // it can be either a user error (e.g., frame size exceeded maximum) or
                    // a server error (websocket state is not valid - e.g. it was closed unexpectedly)
                    // we will ask user to realize that something was off with writing into WS stream as it could be
                    // result of problems in their configuration
                    logger.warn(
                            "WebSocket pump {} failed to write {} frame to peer. "
                                    + "Consider checking WebSocket configuration - e.g. frame-size and message-size: "
                                    + "{}: {}",
                            System.identityHashCode(this),
                            frameType(frame),
                            cause.getClass().getName(),
                            cause.getMessage());
                    // Closing the source also completes the notification, so the peer is then
                    // closed with 1011 as well.
                    closeSourceWebSocketAbnormally();
                }
            });
            // Back-pressure: a full peer write queue pauses the source until the peer
            // drains.
            if (peerWebSocket.writeQueueFull()) {
                sourceWebSocket.pause();
                peerWebSocket.drainHandler(resumeSource);
            }
        });
        return this;
    }

    /**
     * Returns English equivalent of {@link WebSocketFrame} message.
     *
     * @param frame
     *         {@link WebSocketFrame} messaging
     * @return a string description
     */
    private static String frameType(WebSocketFrame frame) {
        // Any frame that is neither text nor binary is labelled continuation.
        String type = "continuation";
        if (frame.isText()) {
            type = "text";
        } else if (frame.isBinary()) {
            type = "binary";
        }
        return type;
    }

    WebSocketPump stop() {
        // Handlers are cleared only while the source is still open.
        if (!sourceWebSocket.isClosed()) {
            sourceWebSocket.frameHandler(null);
            sourceWebSocket.endHandler(null);
            sourceWebSocket.closeHandler(null);
        }
        return this;
    }

    void closeSourceWebSocketAbnormally() {
        // 1011: unexpected condition
        sourceWebSocket.close((short) 1011);
        // Completes directly so the peer is closed with 1011 even if the close handler has not
        // fired yet.
        sourceWebSocketClosedNotification.tryComplete((short) 1011);
    }
}
