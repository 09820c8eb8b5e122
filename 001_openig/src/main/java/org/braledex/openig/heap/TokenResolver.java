package org.braledex.openig.heap;

import static java.util.Objects.requireNonNull;

import org.braledex.config.resolvers.PropertyResolver;

/** Exposes OpenIG properties to Platform token resolvers. */
@Deprecated(since = "2024.6.0", forRemoval = true)
public class TokenResolver {

    /** The origin token resolvers. */
    private final PropertyResolver resolver;

    /**
     * Creates a new token resolver.
     *
     * @param resolver
     *         the OpenIG token resolver to decorate.
     */
    TokenResolver(PropertyResolver resolver) {
        this.resolver = resolver;
    }

    /**
     * Proxies the resolution to the decorated token resolver.
     *
     * @param token
     *         the OpenIG token.
     * @return the resolved token.
     */
    public String resolve(String token) {
        // With no fallback, an unresolved token yields null.
        return resolve(token, null);
    }

    /**
     * Proxies the resolution to the decorated token resolver with a fallback parameter.
     *
     * @param token
     *         the OpenIG token.
     * @param def
     *         the resolved token. Default value is returned whether the token is not resolved.
     * @return the resolved token.
     */
    public String resolve(String token, String def) {
        // A null token fails before delegation. The lookup is always flagged as sensitive.
        return resolver.getProperty(requireNonNull(token), def, true).orElse(null);
    }
}
