// Stand-in for the outside utility library: string checks.
package org.braledex.util;

/** String checks. */
public final class Strings {

    private Strings() {
    }

    /**
     * Tells whether the string is null or empty.
     *
     * @param value the string
     * @return {@code true} if it is null or empty
     */
    public static boolean isNullOrEmpty(final String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Tells whether the string is null, empty or only white space.
     *
     * @param value the string
     * @return {@code true} if it is null or blank
     */
    public static boolean isBlank(final String value) {
        return value == null || value.isBlank();
    }
}
