// Stand-in for the outside secrets library: a condition a secret must meet to serve a purpose.
package org.braledex.secrets;

/**
 * A condition a secret must meet to serve a purpose; its {@code toString()} explains it.
 *
 * @param <T> the type of secret
 */
@FunctionalInterface
public interface SecretConstraint<T> {

    /**
     * Tells whether the secret meets the condition.
     *
     * @param secret the secret
     * @return true when it does
     */
    boolean isSatisfiedBy(T secret);
}
