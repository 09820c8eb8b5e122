// Stand-in for the outside secrets library: a key that unwraps (decrypts) other keys.
package org.braledex.secrets.keys;

import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.SecretBuilder;

/** A key that unwraps (decrypts) other keys. */
public class KeyDecryptionKey extends CryptoKey {

    /**
     * Builds the key from the builder's material.
     *
     * @param builder the builder
     * @throws NoSuchSecretException when the material does not fit
     */
    public KeyDecryptionKey(final SecretBuilder builder) throws NoSuchSecretException {
        super(builder, KeyUsage.UNWRAP_KEY);
    }
}
