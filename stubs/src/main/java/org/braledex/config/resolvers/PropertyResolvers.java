// Stand-in for the outside configuration library: the usual property resolvers and token substitution.
package org.braledex.config.resolvers;

import java.nio.file.Path;
import java.util.Locale;
import java.util.Optional;

/** The usual property resolvers, and the substitution of property tokens in strings. */
public final class PropertyResolvers {

    private static final String TOKEN_START = "&{";
    private static final String TOKEN_END = "}";
    private static final char DEFAULT_SEPARATOR = '|';

    private PropertyResolvers() {
    }

    /**
     * Returns a resolver of the JVM system properties.
     *
     * @return the resolver
     */
    public static PropertyResolver systemPropertyResolver() {
        return (key, sensitive) -> Optional.ofNullable(System.getProperty(key));
    }

    /**
     * Returns a resolver of the environment variables: the key as given, then upper-cased with dots as
     * underscores ({@code ig.run.mode} also looks up {@code IG_RUN_MODE}).
     *
     * @return the resolver
     */
    public static PropertyResolver environmentVariablePropertyResolver() {
        return (key, sensitive) -> Optional.ofNullable(System.getenv(key))
                .or(() -> Optional.ofNullable(System.getenv(key.toUpperCase(Locale.ROOT).replace('.', '_'))));
    }

    /**
     * Returns a resolver of the product's instance directory: {@code <product>.instance.dir} gives its absolute
     * path and {@code <product>.instance.url} its file URI.
     *
     * @param product the product key, such as {@code ig}
     * @param instanceDirectory the instance directory
     * @return the resolver
     */
    public static PropertyResolver productPathPropertyResolver(final String product, final Path instanceDirectory) {
        final Path directory = instanceDirectory.toAbsolutePath();
        final String dirKey = product + ".instance.dir";
        final String urlKey = product + ".instance.url";
        return (key, sensitive) -> {
            if (dirKey.equals(key)) {
                return Optional.of(directory.toString());
            }
            if (urlKey.equals(key)) {
                return Optional.of(directory.toUri().toString());
            }
            return Optional.empty();
        };
    }

    /**
     * Returns the resolver used when the product starts: system properties, then environment variables, then
     * the delegate.
     *
     * @param product the product key, such as {@code ig}
     * @param delegate the resolver asked last
     * @return the resolver
     */
    public static PropertyResolver bootstrapPropertyResolver(final String product, final PropertyResolver delegate) {
        return ChainedPropertyResolver.of(systemPropertyResolver(), environmentVariablePropertyResolver(), delegate);
    }

    /**
     * Replaces the property tokens {@code &{key}} and {@code &{key|default}} in a string with the values the
     * resolver gives.
     *
     * @param value the string, may be null
     * @param resolver the resolver of the keys
     * @return the string with the tokens replaced, null if it was null
     * @throws SubstitutionException if a token is not closed, or names an unknown key and gives no default
     */
    public static String substitute(final String value, final PropertyResolver resolver) throws SubstitutionException {
        if (value == null) {
            return null;
        }
        final StringBuilder result = new StringBuilder();
        int from = 0;
        int start;
        while ((start = value.indexOf(TOKEN_START, from)) >= 0) {
            final int end = value.indexOf(TOKEN_END, start + TOKEN_START.length());
            if (end < 0) {
                throw new SubstitutionException("Unclosed property token in '" + value + "'");
            }
            final String token = value.substring(start + TOKEN_START.length(), end);
            final int separator = token.indexOf(DEFAULT_SEPARATOR);
            final String key = separator < 0 ? token : token.substring(0, separator);
            final String defaultValue = separator < 0 ? null : token.substring(separator + 1);
            final String resolved = resolver.getProperty(key, defaultValue, false)
                    .orElseThrow(() -> new SubstitutionException("No value for the property '" + key + "'"));
            result.append(value, from, start).append(resolved);
            from = end + TOKEN_END.length();
        }
        return result.append(value.substring(from)).toString();
    }
}
