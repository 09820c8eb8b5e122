// Stand-in for the outside configuration library: a property token that cannot be substituted.
package org.braledex.config.resolvers;

/** Thrown when a property token cannot be substituted. */
public class SubstitutionException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception.
     *
     * @param message the message
     */
    public SubstitutionException(final String message) {
        super(message);
    }
}
