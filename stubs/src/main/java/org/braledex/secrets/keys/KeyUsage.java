// Stand-in for the outside secrets library: what a key may be used for, and the key class of each use.
package org.braledex.secrets.keys;

/** What a key may be used for; each use has its key class. */
public enum KeyUsage {
    /** Signing, with a {@link SigningKey}. */
    SIGN(SigningKey.class, true),
    /** Verifying signatures, with a {@link VerificationKey}. */
    VERIFY(VerificationKey.class, false),
    /** Encrypting data, with a {@link DataEncryptionKey}. */
    ENCRYPT(DataEncryptionKey.class, false),
    /** Decrypting data, with a {@link DataDecryptionKey}. */
    DECRYPT(DataDecryptionKey.class, true),
    /** Wrapping (encrypting) keys, with a {@link KeyEncryptionKey}. */
    WRAP_KEY(KeyEncryptionKey.class, false),
    /** Unwrapping (decrypting) keys, with a {@link KeyDecryptionKey}. */
    UNWRAP_KEY(KeyDecryptionKey.class, true);

    private final Class<? extends CryptoKey> keyType;
    private final boolean privateSide;

    KeyUsage(final Class<? extends CryptoKey> keyType, final boolean privateSide) {
        this.keyType = keyType;
        this.privateSide = privateSide;
    }

    /**
     * Returns the class of the keys serving this usage.
     *
     * @return the key class
     */
    public Class<? extends CryptoKey> getKeyType() {
        return keyType;
    }

    /** Whether this usage needs the private key of a key pair (else the public one). */
    boolean isPrivateSide() {
        return privateSide;
    }
}
