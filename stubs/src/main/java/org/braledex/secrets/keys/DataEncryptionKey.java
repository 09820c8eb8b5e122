// Stand-in for the outside secrets library: a key that encrypts data.
package org.braledex.secrets.keys;

import javax.crypto.Cipher;

import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.SecretBuilder;

/** A key that encrypts data. */
public class DataEncryptionKey extends CryptoKey {

    /**
     * Builds the key from the builder's material.
     *
     * @param builder the builder
     * @throws NoSuchSecretException when the material does not fit
     */
    public DataEncryptionKey(final SecretBuilder builder) throws NoSuchSecretException {
        super(builder, KeyUsage.ENCRYPT);
    }

    /**
     * Returns a cipher initialised for encrypting with this key.
     *
     * @param transformation the cipher transformation, e.g. AES/ECB/PKCS5Padding
     * @return the cipher
     */
    public Cipher getCipher(final String transformation) {
        return cipher(transformation, Cipher.ENCRYPT_MODE);
    }
}
