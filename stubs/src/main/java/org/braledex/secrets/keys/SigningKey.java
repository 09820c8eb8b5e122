// Stand-in for the outside secrets library: a key that signs (a private key or a symmetric key).
package org.braledex.secrets.keys;

import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.SecretBuilder;

/** A key that signs (a private key or a symmetric key). */
public class SigningKey extends CryptoKey {

    /**
     * Builds the key from the builder's material.
     *
     * @param builder the builder
     * @throws NoSuchSecretException when the material does not fit
     */
    public SigningKey(final SecretBuilder builder) throws NoSuchSecretException {
        super(builder, KeyUsage.SIGN);
    }
}
