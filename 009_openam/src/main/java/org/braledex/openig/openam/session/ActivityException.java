package org.braledex.openig.openam.session;

/**
 * Exception used by the activity tracker API.
 */
final class ActivityException extends Exception {
    /**
     * Checked exception, so the promise chains in the filter must handle it. Their error branches
     * turn it into revoking the session or starting tracking again.
     */
    private static final long serialVersionUID = -5266368046743813827L;

    /**
     * Creates an {@literal ActivityException} with the given detail message.
     *
     * @param message the error message
     */
    ActivityException(String message) {
        super(message);
    }

    /**
     * Creates an {@literal ActivityException} with the given detail message and causing exception.
     *
     * @param message the error message
     * @param cause   the causing exception
     */
    ActivityException(String message, Throwable cause) {
        super(message, cause);
    }
}
