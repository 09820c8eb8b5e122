// Stand-in for the outside secrets library: a key that verifies signatures (a public key or a symmetric key).
package org.braledex.secrets.keys;

import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.SecretBuilder;

/** A key that verifies signatures (a public key or a symmetric key). */
public class VerificationKey extends CryptoKey {

    /**
     * Builds the key from the builder's material.
     *
     * @param builder the builder
     * @throws NoSuchSecretException when the material does not fit
     */
    public VerificationKey(final SecretBuilder builder) throws NoSuchSecretException {
        super(builder, KeyUsage.VERIFY);
    }
}
