// Stand-in for the outside configuration library: a chain of property resolvers.
package org.braledex.config.resolvers;

import java.util.List;
import java.util.Optional;

/** Asks each resolver in turn; the first that knows the key answers. */
public final class ChainedPropertyResolver implements PropertyResolver {

    private final List<PropertyResolver> resolvers;

    private ChainedPropertyResolver(final List<PropertyResolver> resolvers) {
        this.resolvers = resolvers;
    }

    /**
     * Chains resolvers.
     *
     * @param resolvers the resolvers, in the order they are asked
     * @return the chained resolver
     */
    public static ChainedPropertyResolver of(final PropertyResolver... resolvers) {
        return new ChainedPropertyResolver(List.of(resolvers));
    }

    @Override
    public Optional<String> getProperty(final String key, final boolean sensitive) {
        for (final PropertyResolver resolver : resolvers) {
            final Optional<String> value = resolver.getProperty(key, sensitive);
            if (value.isPresent()) {
                return value;
            }
        }
        return Optional.empty();
    }
}
