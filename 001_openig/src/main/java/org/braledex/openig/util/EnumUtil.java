package org.braledex.openig.util;

import java.util.Arrays;

/**
 * Helpers for enumerations.
 */
public final class EnumUtil {

    private EnumUtil() {
    }

    /**
     * Returns the constant of the given enumeration with the given name.
     *
     * @param type the enumeration
     * @param name the name of the constant
     * @param <E> the type of the enumeration
     * @return the constant
     * @throws IllegalArgumentException if the enumeration has no constant of that name; the message lists the
     * accepted names
     */
    public static <E extends Enum<E>> E valueOf(final Class<E> type, final String name) {
        try {
            return Enum.valueOf(type, name);
        } catch (IllegalArgumentException | NullPointerException e) {
            throw new IllegalArgumentException(String.format("'%s' is not one of %s", name,
                                                             Arrays.toString(type.getEnumConstants())), e);
        }
    }
}
