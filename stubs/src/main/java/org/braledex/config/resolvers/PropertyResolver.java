// Stand-in for the outside configuration library: resolves configuration properties by key.
package org.braledex.config.resolvers;

import java.util.Optional;

/** Resolves configuration properties by key. */
@FunctionalInterface
public interface PropertyResolver {

    /**
     * Returns the value of a property.
     *
     * @param key the key of the property
     * @param sensitive whether the value is secret, and must not be logged
     * @return the value, or empty if this resolver does not know the key
     */
    Optional<String> getProperty(String key, boolean sensitive);

    /**
     * Returns the value of a property, or a default value.
     *
     * @param key the key of the property
     * @param defaultValue the value if the key is unknown, may be null
     * @param sensitive whether the value is secret, and must not be logged
     * @return the value, or the default value (empty if it is null)
     */
    default Optional<String> getProperty(String key, String defaultValue, boolean sensitive) {
        return getProperty(key, sensitive).or(() -> Optional.ofNullable(defaultValue));
    }
}
