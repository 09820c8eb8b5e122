// Stand-in for the outside utility library: argument checks.
package org.braledex.util;

/** Argument checks that throw on failure. */
public final class Reject {

    private Reject() {
    }

    /**
     * Returns the object if it is not null.
     *
     * @param object the object
     * @param <T> the type of the object
     * @return the object
     * @throws NullPointerException if the object is null
     */
    public static <T> T checkNotNull(final T object) {
        return checkNotNull(object, null);
    }

    /**
     * Returns the object if it is not null.
     *
     * @param object the object
     * @param message the message of the exception, may be null
     * @param <T> the type of the object
     * @return the object
     * @throws NullPointerException if the object is null
     */
    public static <T> T checkNotNull(final T object, final String message) {
        if (object == null) {
            throw new NullPointerException(message);
        }
        return object;
    }

    /**
     * Returns the string if it is neither null nor blank.
     *
     * @param value the string
     * @return the string
     * @throws NullPointerException if it is null
     * @throws IllegalArgumentException if it is blank
     */
    public static String checkNotBlank(final String value) {
        return checkNotBlank(value, null);
    }

    /**
     * Returns the string if it is neither null nor blank.
     *
     * @param value the string
     * @param message the message of the exception, may be null
     * @return the string
     * @throws NullPointerException if it is null
     * @throws IllegalArgumentException if it is blank
     */
    public static String checkNotBlank(final String value, final String message) {
        ifBlank(checkNotNull(value, message), message);
        return value;
    }

    /**
     * Throws if the string is null or blank.
     *
     * @param value the string
     * @param message the message of the exception
     */
    public static void ifBlank(final String value, final String message) {
        if (Strings.isBlank(value)) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Throws if the object is null.
     *
     * @param object the object
     * @param message the message of the exception
     * @throws NullPointerException if the object is null
     */
    public static void ifNull(final Object object, final String message) {
        checkNotNull(object, message);
    }

    /**
     * Throws if any of the objects is null.
     *
     * @param objects the objects
     * @throws NullPointerException if any object is null
     */
    public static void ifNull(final Object... objects) {
        for (final Object object : checkNotNull(objects)) {
            checkNotNull(object);
        }
    }

    /**
     * Throws if the condition holds.
     *
     * @param condition the condition
     * @param message the message of the exception
     * @throws IllegalArgumentException if the condition holds
     */
    public static void ifTrue(final boolean condition, final String message) {
        if (condition) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Throws if the condition does not hold.
     *
     * @param condition the condition
     * @throws IllegalArgumentException if the condition does not hold
     */
    public static void ifFalse(final boolean condition) {
        ifTrue(!condition, null);
    }

    /**
     * Throws unless the condition holds.
     *
     * @param condition the condition
     * @throws IllegalArgumentException if the condition does not hold
     */
    public static void unless(final boolean condition) {
        ifTrue(!condition, null);
    }

    /**
     * Throws unless the condition holds.
     *
     * @param condition the condition
     * @param message the message of the exception
     * @throws IllegalArgumentException if the condition does not hold
     */
    public static void unless(final boolean condition, final String message) {
        ifTrue(!condition, message);
    }
}
