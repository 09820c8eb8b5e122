// Stand-in for the outside secrets library: what a secret is used for (a label, a secret type, constraints).
package org.braledex.secrets;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.braledex.secrets.keys.DataDecryptionKey;
import org.braledex.secrets.keys.DataEncryptionKey;
import org.braledex.secrets.keys.VerificationKey;

/**
 * The use of a secret: a label (the secret id), the type of secret and the constraints it must meet.
 * Two purposes are equal when their labels and types are.
 *
 * @param <T> the type of secret
 */
public final class Purpose<T extends Secret> {

    /** Verifying signatures. */
    public static final Purpose<VerificationKey> VERIFY = purpose("verify", VerificationKey.class);
    /** Encrypting data. */
    public static final Purpose<DataEncryptionKey> DATA_ENCRYPTION =
            purpose("dataEncryption", DataEncryptionKey.class);
    /** Decrypting data. */
    public static final Purpose<DataDecryptionKey> DATA_DECRYPTION =
            purpose("dataDecryption", DataDecryptionKey.class);

    private final String label;
    private final Class<T> secretType;
    private final List<SecretConstraint<? super T>> constraints;

    private Purpose(final String label, final Class<T> secretType,
                    final List<SecretConstraint<? super T>> constraints) {
        this.label = Objects.requireNonNull(label);
        this.secretType = Objects.requireNonNull(secretType);
        this.constraints = constraints;
    }

    /**
     * Returns a purpose without constraints.
     *
     * @param label the label (secret id)
     * @param secretType the type of secret
     * @param <T> the type of secret
     * @return the purpose
     */
    public static <T extends Secret> Purpose<T> purpose(final String label, final Class<T> secretType) {
        return new Purpose<>(label, secretType, List.of());
    }

    /**
     * Returns the label (secret id).
     *
     * @return the label
     */
    public String getLabel() {
        return label;
    }

    /**
     * Returns the type of secret.
     *
     * @return the type
     */
    public Class<T> getSecretType() {
        return secretType;
    }

    /**
     * Returns a copy of this purpose that also requires the given constraint.
     *
     * @param constraint the constraint
     * @return the new purpose
     */
    public Purpose<T> withConstraints(final SecretConstraint<? super T> constraint) {
        final List<SecretConstraint<? super T>> all = new ArrayList<>(constraints);
        all.add(constraint);
        return new Purpose<>(label, secretType, List.copyOf(all));
    }

    /**
     * Tells whether a secret is of this purpose's type and meets all its constraints.
     *
     * @param secret the secret
     * @return true when it does
     */
    public boolean isSatisfiedBy(final Secret secret) {
        if (!secretType.isInstance(secret)) {
            return false;
        }
        final T typed = secretType.cast(secret);
        return constraints.stream().allMatch(constraint -> constraint.isSatisfiedBy(typed));
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof Purpose
                && label.equals(((Purpose<?>) other).label)
                && secretType.equals(((Purpose<?>) other).secretType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(label, secretType);
    }

    @Override
    public String toString() {
        return "'" + label + "' (" + secretType.getSimpleName() + ")" + (constraints.isEmpty() ? "" : constraints);
    }
}
