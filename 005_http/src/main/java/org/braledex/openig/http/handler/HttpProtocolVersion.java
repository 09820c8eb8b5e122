package org.braledex.openig.http.handler;

import java.util.Objects;

/** HTTP protocol version. */
public enum HttpProtocolVersion {

    /** HTTP version 1.1. */
    HTTP_1_1("HTTP/1.1"),

    /** HTTP version 2. */
    HTTP_2("HTTP/2");

    private final String representation;

    HttpProtocolVersion(final String representation) {
        this.representation = representation;
    }

    @Override
    public String toString() {
        // Returns the wire form such as "HTTP/1.1", not the constant name, so of(toString())
        // returns the same constant.
        return representation;
    }

    /**
     * Lookup for a protocol version that fits a given definition.
     *
     * @param version protocol version
     * @exception NullPointerException if {@code version} is null.
     * @return a protocol version
     */
    public static HttpProtocolVersion of(final String version) {
        Objects.requireNonNull(version);
        for (HttpProtocolVersion httpProtocolVersion : values()) {
            // Matching ignores case only. "http/2" resolves to HTTP_2, but "HTTP/2.0" or "2" falls
            // through to the exception.
            if (version.equalsIgnoreCase(httpProtocolVersion.representation)) {
                return httpProtocolVersion;
            }
        }
        throw new IllegalArgumentException("Unsupported protocol version: " + version);
    }
}
