// Stand-in for the outside services library: a context describing the client of a request.
package org.braledex.services.context;

import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.List;

/** A context describing the client that sent the request: its address, certificates and user agent. */
public final class ClientContext extends AbstractContext {

    private final String remoteAddress;
    private final int remotePort;
    private final List<Certificate> certificates;
    private final String userAgent;
    private final boolean secure;

    private ClientContext(final Builder builder) {
        super(builder.parent, "client");
        this.remoteAddress = builder.remoteAddress;
        this.remotePort = builder.remotePort;
        this.certificates = builder.certificates;
        this.userAgent = builder.userAgent;
        this.secure = builder.secure;
    }

    /**
     * Starts building a client context for a request received from outside.
     *
     * @param parent the parent context
     * @return the builder
     */
    public static Builder buildExternalClientContext(final Context parent) {
        return new Builder(parent);
    }

    /**
     * Returns the IP address of the client.
     *
     * @return the address, may be null
     */
    public String getRemoteAddress() {
        return remoteAddress;
    }

    /**
     * Returns the port of the client.
     *
     * @return the port, or -1 if unknown
     */
    public int getRemotePort() {
        return remotePort;
    }

    /**
     * Returns the certificates the client presented, its own first.
     *
     * @return the certificates, empty if none
     */
    public List<Certificate> getCertificates() {
        return certificates;
    }

    /**
     * Returns the user agent of the client.
     *
     * @return the user agent, may be null
     */
    public String getUserAgent() {
        return userAgent;
    }

    /**
     * Tells whether the request came over TLS.
     *
     * @return {@code true} if it did
     */
    public boolean isSecure() {
        return secure;
    }

    /** Builds client contexts. */
    public static final class Builder {

        private final Context parent;
        private String remoteAddress;
        private int remotePort = -1;
        private List<Certificate> certificates = List.of();
        private String userAgent;
        private boolean secure;

        private Builder(final Context parent) {
            this.parent = parent;
        }

        /**
         * Sets the IP address of the client.
         *
         * @param remoteAddress the address
         * @return this builder
         */
        public Builder remoteAddress(final String remoteAddress) {
            this.remoteAddress = remoteAddress;
            return this;
        }

        /**
         * Sets the port of the client.
         *
         * @param remotePort the port
         * @return this builder
         */
        public Builder remotePort(final int remotePort) {
            this.remotePort = remotePort;
            return this;
        }

        /**
         * Sets the certificates the client presented, its own first.
         *
         * @param certificates the certificates, may be null
         * @return this builder
         */
        public Builder certificates(final Certificate... certificates) {
            this.certificates = certificates == null ? List.of() : List.copyOf(Arrays.asList(certificates));
            return this;
        }

        /**
         * Sets the user agent of the client.
         *
         * @param userAgent the user agent
         * @return this builder
         */
        public Builder userAgent(final String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        /**
         * Sets whether the request came over TLS.
         *
         * @param secure {@code true} if it did
         * @return this builder
         */
        public Builder secure(final boolean secure) {
            this.secure = secure;
            return this;
        }

        /**
         * Builds the client context.
         *
         * @return the client context
         */
        public ClientContext build() {
            return new ClientContext(this);
        }
    }
}
