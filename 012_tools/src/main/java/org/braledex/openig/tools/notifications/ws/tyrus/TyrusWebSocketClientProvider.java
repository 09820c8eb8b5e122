/*
 * Factory that creates a fresh TyrusWebSocketClient on each call, each with its own Tyrus client
 * manager and optional TLS setup.
 */
package org.braledex.openig.tools.notifications.ws.tyrus;

import java.io.IOException;

import org.braledex.openig.tools.ClientTlsOptions;
import org.braledex.openig.tools.notifications.ws.WebSocketClientProvider;

/**
 * Provide {@link TyrusWebSocketClient} instances as requested.
 */
public class TyrusWebSocketClientProvider implements WebSocketClientProvider {

    @Override
    public TyrusWebSocketClient newClient(final ClientTlsOptions tlsOptions) throws IOException {
        // Null options skip the SSL configurator; TLS setup failures surface as IOException.
        return new TyrusWebSocketClient(tlsOptions);
    }
}
