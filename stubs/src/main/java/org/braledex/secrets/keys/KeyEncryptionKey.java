// Stand-in for the outside secrets library: a key that wraps (encrypts) other keys.
package org.braledex.secrets.keys;

import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.SecretBuilder;

/** A key that wraps (encrypts) other keys. */
public class KeyEncryptionKey extends CryptoKey {

    /**
     * Builds the key from the builder's material.
     *
     * @param builder the builder
     * @throws NoSuchSecretException when the material does not fit
     */
    public KeyEncryptionKey(final SecretBuilder builder) throws NoSuchSecretException {
        super(builder, KeyUsage.WRAP_KEY);
    }
}
