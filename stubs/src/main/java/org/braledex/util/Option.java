// Stand-in for the outside utility library: a typed option with a default value.
package org.braledex.util;

/**
 * A typed option, used as a key of {@link Options}; options compare by identity.
 *
 * @param <T> the type of the option's value
 */
public final class Option<T> {

    private final T defaultValue;

    private Option(final T defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * Creates an option of the given type.
     *
     * @param type the type of the value
     * @param defaultValue the default value, may be null
     * @param <T> the type of the value
     * @return the new option
     */
    public static <T> Option<T> of(final Class<T> type, final T defaultValue) {
        return new Option<>(defaultValue);
    }

    /**
     * Creates an option with a default value.
     *
     * @param defaultValue the default value
     * @param <T> the type of the value
     * @return the new option
     */
    public static <T> Option<T> withDefault(final T defaultValue) {
        return new Option<>(defaultValue);
    }

    /**
     * Returns the default value.
     *
     * @return the default value, may be null
     */
    public T getDefaultValue() {
        return defaultValue;
    }
}
