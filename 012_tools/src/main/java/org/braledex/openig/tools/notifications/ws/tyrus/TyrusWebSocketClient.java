package org.braledex.openig.tools.notifications.ws.tyrus;

import java.io.IOException;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;

import org.braledex.openig.tools.ClientTlsOptions;
import org.braledex.openig.tools.notifications.ws.HttpWebSocketClient;
import org.glassfish.tyrus.client.ClientManager;
import org.glassfish.tyrus.client.SslEngineConfigurator;

/**
 * A client to create new WebSockets. The client is open until {@link #close()} is called.
 */
class TyrusWebSocketClient implements HttpWebSocketClient {

    /** Underlying Tyrus client manager */
    private final ClientManager client = new ClientManager();

    /** Tells whether the client can instantiate new WebSockets or not. **/
    private boolean isOpen = true;

    TyrusWebSocketClient(final ClientTlsOptions tlsOptions) throws IOException {
        // With no TLS options, no SSL configurator is set and Tyrus keeps its default TLS setup.
        if (tlsOptions != null) {
            try {
                // The property key is Tyrus's own name. It must stay exactly like this, or the
                // configurator is ignored.
                client.getProperties().put("org.glassfish.tyrus.client.sslEngineConfigurator",
                                           newSslEngineConfigurator(tlsOptions));
            } catch (NoSuchAlgorithmException | KeyManagementException e) {
                throw new IOException("TyrusWebSocketClient failed to start", e);
            }
        }
    }

    /**
     * Instantiates a {@link SslEngineConfigurator} accordingly to the given {@link ClientTlsOptions}.
     *
     * @param tlsOptions the HTTP TLS option to configure on the WebSocket
     *
     * @return a complete WebSocket SslEngineConfigurator
     */
    private SslEngineConfigurator newSslEngineConfigurator(final ClientTlsOptions tlsOptions)
            throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext context = SSLContext.getInstance(tlsOptions.getAlgorithm());
        // The key managers supply the client certificate and the trust managers check the server
        // certificate. A fresh SecureRandom seeds the context.
        context.init(tlsOptions.getKeyManagers(), tlsOptions.getTrustManagers(), new SecureRandom());
        SslEngineConfigurator sslConfigurator = new SslEngineConfigurator(context);

        // This side starts the TLS handshake, so the engine must run in client mode.
        sslConfigurator.setClientMode(true);

        // When an array is null, the context's default cipher suites or protocols stay enabled.
        if (tlsOptions.getCipherSuitesArray() != null) {
            sslConfigurator.setEnabledCipherSuites(tlsOptions.getCipherSuitesArray());
        }
        if (tlsOptions.getEnabledProtocolsArray() != null) {
            sslConfigurator.setEnabledProtocols(tlsOptions.getEnabledProtocolsArray());
        }
        return sslConfigurator;
    }

    @Override
    public TyrusWebSocketAdapter newWebSocket(URI uri) {
        return new TyrusWebSocketAdapter(this, uri);
    }

    @Override
    public void close() {
        // Shutting down the manager ends every WebSocket created from this client, not only one.
        isOpen = false;
        client.shutdown();
    }

    @Override
    public boolean isOpen() {
        return isOpen;
    }

    /**
     * Allows whitebox testing of the client wrapped by this object.
     *
     * @return underlying Tyrus Client
     */
    ClientManager clientManager() {
        return client;
    }

    /**
     * Sets the reconnect handler for this WebSocketClient.
     *
     * @param reconnectHandler
     *         reconnection handler for this client
     */
    void setReconnectHandler(final TyrusWebSocketAdapter.TyrusReconnectHandler reconnectHandler) {
        // A null handler is ignored. A new one replaces the previous handler for all WebSockets of
        // this manager.
        if (reconnectHandler != null) {
            client.getProperties().put("org.glassfish.tyrus.client.ClientManager.ReconnectHandler", reconnectHandler);
        }
    }
}
