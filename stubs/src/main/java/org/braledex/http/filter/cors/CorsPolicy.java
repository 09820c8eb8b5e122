// Stand-in for the outside HTTP library: what a CORS filter accepts from an origin.
package org.braledex.http.filter.cors;

import java.time.Duration;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;

import org.braledex.http.util.CaseInsensitiveSet;

/** A CORS policy: the origins, methods and request headers it accepts, and what it tells the browser. */
public final class CorsPolicy {

    /** The methods a policy accepts unless told otherwise: the CORS-safelisted ones. */
    private static final Set<String> SAFELISTED_METHODS = Set.of("GET", "HEAD", "POST");
    /** The request headers a policy accepts unless told otherwise: the CORS-safelisted ones. */
    private static final Set<String> SAFELISTED_HEADERS =
            new CaseInsensitiveSet(Set.of("Accept", "Accept-Language", "Content-Language", "Content-Type"));

    private final Predicate<String> origins;
    private final Predicate<String> methods;
    private final Predicate<Set<String>> headers;
    private final Set<String> exposedHeaders;
    private final Duration maxAge;
    private final boolean allowCredentials;

    private CorsPolicy(final Builder builder) {
        this.origins = builder.origins;
        this.methods = builder.methods;
        this.headers = builder.headers;
        this.exposedHeaders = Set.copyOf(builder.exposedHeaders);
        this.maxAge = builder.maxAge;
        this.allowCredentials = builder.allowCredentials;
    }

    /**
     * Starts building a policy that accepts no origin yet.
     *
     * @return the builder
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Tells whether the policy accepts the origin.
     *
     * @param origin the origin
     * @return {@code true} if it does
     */
    public boolean acceptOrigin(final String origin) {
        return origins.test(origin);
    }

    /**
     * Tells whether the policy accepts the method.
     *
     * @param method the method
     * @return {@code true} if it does
     */
    public boolean acceptMethod(final String method) {
        return methods.test(method);
    }

    /**
     * Tells whether the policy accepts all the request headers.
     *
     * @param headerNames the header names
     * @return {@code true} if it does
     */
    public boolean acceptHeaders(final Set<String> headerNames) {
        return headers.test(headerNames);
    }

    /**
     * Returns the response headers the browser may expose to scripts.
     *
     * @return the header names
     */
    public Set<String> getExposedHeaders() {
        return exposedHeaders;
    }

    /**
     * Returns how long the browser may keep the answer to a preflight request.
     *
     * @return the duration, or null to leave it to the browser
     */
    public Duration getMaxAge() {
        return maxAge;
    }

    /**
     * Tells whether requests may carry credentials (cookies, authorization).
     *
     * @return {@code true} if they may
     */
    public boolean isAllowCredentials() {
        return allowCredentials;
    }

    /** Builds CORS policies. */
    public static final class Builder {

        private Predicate<String> origins = origin -> false;
        private Predicate<String> methods = SAFELISTED_METHODS::contains;
        private Predicate<Set<String>> headers = containedIn(SAFELISTED_HEADERS);
        private final Set<String> exposedHeaders = new LinkedHashSet<>();
        private Duration maxAge;
        private boolean allowCredentials;

        private Builder() {
        }

        /**
         * Returns a predicate that accepts anything.
         *
         * @param <T> the type of what it tests
         * @return the predicate
         */
        public static <T> Predicate<T> any() {
            return value -> true;
        }

        /**
         * Returns a predicate that accepts a set of names when the collection holds each of them (with the
         * collection's own notion of equality).
         *
         * @param accepted the accepted names
         * @return the predicate
         */
        public static Predicate<Set<String>> containedIn(final Collection<String> accepted) {
            return names -> accepted.containsAll(names);
        }

        /**
         * Also accepts the origins the predicate accepts.
         *
         * @param predicate the predicate
         * @return this builder
         */
        public Builder acceptOrigin(final Predicate<String> predicate) {
            origins = origins.or(predicate);
            return this;
        }

        /**
         * Also accepts the origin.
         *
         * @param origin the origin, such as {@code https://app.example.com}
         * @return this builder
         */
        public Builder acceptedOrigin(final String origin) {
            return acceptOrigin(origin::equals);
        }

        /**
         * Accepts the methods the predicate accepts, instead of the safelisted ones.
         *
         * @param predicate the predicate
         * @return this builder
         */
        public Builder acceptMethods(final Predicate<String> predicate) {
            methods = predicate;
            return this;
        }

        /**
         * Accepts the sets of request headers the predicate accepts, instead of the safelisted ones.
         *
         * @param predicate the predicate
         * @return this builder
         */
        public Builder acceptHeaders(final Predicate<Set<String>> predicate) {
            headers = predicate;
            return this;
        }

        /**
         * Lets the browser expose the response header to scripts.
         *
         * @param headerName the header name
         * @return this builder
         */
        public Builder exposedHeader(final String headerName) {
            exposedHeaders.add(headerName);
            return this;
        }

        /**
         * Sets how long the browser may keep the answer to a preflight request.
         *
         * @param maxAge the duration
         * @return this builder
         */
        public Builder maxAge(final Duration maxAge) {
            this.maxAge = maxAge;
            return this;
        }

        /**
         * Sets whether requests may carry credentials.
         *
         * @param allowCredentials {@code true} if they may
         * @return this builder
         */
        public Builder allowCredentials(final boolean allowCredentials) {
            this.allowCredentials = allowCredentials;
            return this;
        }

        /**
         * Builds the policy.
         *
         * @return the policy
         */
        public CorsPolicy build() {
            return new CorsPolicy(this);
        }
    }
}
