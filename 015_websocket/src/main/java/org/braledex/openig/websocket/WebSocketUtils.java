/*
 * Header names and values that the detector filter requires of a WebSocket handshake, including
 * version 13.
 */
package org.braledex.openig.websocket;

final class WebSocketUtils {

    static final String UPGRADE_HEADER_NAME = "Upgrade";
    static final String UPGRADE_HEADER_VALUE = "websocket";
    static final String WS_VERSION_HEADER_NAME = "Sec-WebSocket-Version";
    static final String WS_VERSION_HEADER_VALUE = "13";
    static final String WS_KEY_HEADER_NAME = "Sec-WebSocket-Key";

    private WebSocketUtils() {
    }
}
