// Stand-in for the outside utility library: a set of option values.
package org.braledex.util;

import java.util.IdentityHashMap;
import java.util.Map;

/** Option values; an option that is not set gives its default value. */
public final class Options {

    private static final Options UNMODIFIABLE_DEFAULTS = new Options(false);

    private final Map<Option<?>, Object> values = new IdentityHashMap<>();
    private final boolean modifiable;

    private Options(final boolean modifiable) {
        this.modifiable = modifiable;
    }

    /**
     * Returns new modifiable options, all at their default values.
     *
     * @return new options
     */
    public static Options defaultOptions() {
        return new Options(true);
    }

    /**
     * Returns shared options, all at their default values, that cannot be changed.
     *
     * @return the default options
     */
    public static Options unmodifiableDefaultOptions() {
        return UNMODIFIABLE_DEFAULTS;
    }

    /**
     * Returns the value of an option.
     *
     * @param option the option
     * @param <T> the type of the value
     * @return the value set, or the option's default
     */
    @SuppressWarnings("unchecked")
    public synchronized <T> T get(final Option<T> option) {
        return values.containsKey(option) ? (T) values.get(option) : option.getDefaultValue();
    }

    /**
     * Sets the value of an option.
     *
     * @param option the option
     * @param value the value
     * @param <T> the type of the value
     * @return these options
     * @throws UnsupportedOperationException if these options cannot be changed
     */
    public synchronized <T> Options set(final Option<T> option, final T value) {
        checkModifiable();
        values.put(option, value);
        return this;
    }

    /**
     * Puts an option back to its default value.
     *
     * @param option the option
     * @return these options
     * @throws UnsupportedOperationException if these options cannot be changed
     */
    public synchronized Options reset(final Option<?> option) {
        checkModifiable();
        values.remove(option);
        return this;
    }

    private void checkModifiable() {
        if (!modifiable) {
            throw new UnsupportedOperationException("These options cannot be changed");
        }
    }
}
