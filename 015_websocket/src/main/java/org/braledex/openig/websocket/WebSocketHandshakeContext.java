package org.braledex.openig.websocket;

import org.braledex.services.context.AbstractContext;
import org.braledex.services.context.Context;

/**
 * The special context that marks if a request is a Websocket handshake request.
 * This context must exist before the WebSocketProxyFilter in the filter's chain.
 */
class WebSocketHandshakeContext extends AbstractContext {

    /** The context name. **/
    public static final String NAME = "WebSocketHandshakeContext";

    /**
     * The context carries nothing. Its presence in the chain is the only marker the proxy filter
     * checks.
     */
    WebSocketHandshakeContext(Context parent) {
        super(parent, NAME);
    }
}
