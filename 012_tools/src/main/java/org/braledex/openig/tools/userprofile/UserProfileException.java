package org.braledex.openig.tools.userprofile;

/**
 * Represents an exception happening when trying to fetch user profiles.
 */
public class UserProfileException extends Exception {

    private static final long serialVersionUID = 1L;

    public UserProfileException(final String message) {
        // Passes a null cause, so getCause() returns null.
        this(message, null);
    }

    public UserProfileException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
