/*
 * Handshake configurator that writes one fixed header, with name and token checked non-null at
 * construction, into each outgoing WebSocket handshake request.
 */
package org.braledex.openig.tools.notifications.ws.tyrus;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.websocket.ClientEndpointConfig;

import org.braledex.util.Reject;

/**
 * Customize the WebSocket header to contain the right SSO Token.
 */
public class SsoTokenConfigurator extends ClientEndpointConfig.Configurator {

    private final String headerName;

    private final List<String> tokenValue;

    public SsoTokenConfigurator(final String headerName, final String token) {
        this.headerName = Reject.checkNotNull(headerName);
        this.tokenValue = Collections.singletonList(Reject.checkNotNull(token));
    }

    @Override
    public void beforeRequest(final Map<String, List<String>> headers) {
        // put replaces any value already present under that header name.
        headers.put(headerName, tokenValue);
    }
}
