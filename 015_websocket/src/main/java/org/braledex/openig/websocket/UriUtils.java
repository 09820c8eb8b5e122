/*
 * Decides TLS use and the default port from a URI scheme: https and wss are secure, so
 * getPort("wss", -1) returns 443.
 */
package org.braledex.openig.websocket;

/**
 * Utility methods for URI and URL.
 */
final class UriUtils {

    private UriUtils() {
    } // non-instantiable

    static boolean isSecure(String scheme) {
        return scheme.equalsIgnoreCase("https") || scheme.equalsIgnoreCase("wss");
    }

    static int getPort(String scheme, int port) {
        int defaultPort = isSecure(scheme) ? 443 : 80;
        return port == -1 ? defaultPort : port;
    }
}
