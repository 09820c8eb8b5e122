// Stand-in for the outside HTTP library: the context of a request routed by its URI.
package org.braledex.http.routing;

import java.net.URI;

import org.braledex.services.context.AbstractContext;
import org.braledex.services.context.Context;

/**
 * The context of a request routed by its URI: the URI the server received (before any rewriting), the part of
 * the path routers have matched so far and the part left.
 */
public final class UriRouterContext extends AbstractContext {

    private final String baseUri;
    private final String remainingUri;
    private final URI originalUri;

    private UriRouterContext(final Builder builder) {
        super(builder.parent, "router");
        this.baseUri = builder.baseUri;
        this.remainingUri = builder.remainingUri;
        this.originalUri = builder.originalUri;
    }

    /**
     * Starts building a router context under the parent, copying the values of the nearest router context the
     * parent holds, if any.
     *
     * @param parent the parent context
     * @return the builder
     */
    public static Builder uriRouterContext(final Context parent) {
        return new Builder(parent);
    }

    /**
     * Returns the URI the server received, before any rewriting.
     *
     * @return the original URI, may be null
     */
    public URI getOriginalUri() {
        return originalUri;
    }

    /**
     * Returns the part of the path matched by the routers so far.
     *
     * @return the matched base, empty if none
     */
    public String getBaseUri() {
        return baseUri;
    }

    /**
     * Returns the part of the path left to match.
     *
     * @return the remaining path
     */
    public String getRemainingUri() {
        return remainingUri;
    }

    /** Builds router contexts. */
    public static final class Builder {

        private final Context parent;
        private String baseUri = "";
        private String remainingUri = "";
        private URI originalUri;

        private Builder(final Context parent) {
            this.parent = parent;
            parent.as(UriRouterContext.class).ifPresent(previous -> {
                baseUri = previous.baseUri;
                remainingUri = previous.remainingUri;
                originalUri = previous.originalUri;
            });
        }

        /**
         * Sets the original URI.
         *
         * @param originalUri the URI the server received
         * @return this builder
         */
        public Builder originalUri(final URI originalUri) {
            this.originalUri = originalUri;
            return this;
        }

        /**
         * Sets the matched part of the path.
         *
         * @param baseUri the matched part
         * @return this builder
         */
        public Builder baseUri(final String baseUri) {
            this.baseUri = baseUri;
            return this;
        }

        /**
         * Sets the part of the path left to match.
         *
         * @param remainingUri the remaining part
         * @return this builder
         */
        public Builder remainingUri(final String remainingUri) {
            this.remainingUri = remainingUri;
            return this;
        }

        /**
         * Builds the context.
         *
         * @return the router context
         */
        public UriRouterContext build() {
            return new UriRouterContext(this);
        }
    }
}
