// Stand-in for the outside secrets library: a key that decrypts data.
package org.braledex.secrets.keys;

import javax.crypto.Cipher;

import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.SecretBuilder;

/** A key that decrypts data. */
public class DataDecryptionKey extends CryptoKey {

    /**
     * Builds the key from the builder's material.
     *
     * @param builder the builder
     * @throws NoSuchSecretException when the material does not fit
     */
    public DataDecryptionKey(final SecretBuilder builder) throws NoSuchSecretException {
        super(builder, KeyUsage.DECRYPT);
    }

    /**
     * Returns a cipher initialised for decrypting with this key.
     *
     * @param transformation the cipher transformation, e.g. AES/ECB/PKCS5Padding
     * @return the cipher
     */
    public Cipher getCipher(final String transformation) {
        return cipher(transformation, Cipher.DECRYPT_MODE);
    }
}
