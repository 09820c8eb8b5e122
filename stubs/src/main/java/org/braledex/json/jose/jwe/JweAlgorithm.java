// Stand-in for the outside JOSE library: the JWE key management algorithms ("alg").
package org.braledex.json.jose.jwe;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.MGF1ParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.braledex.json.jose.exceptions.JweDecryptionException;
import org.braledex.json.jose.exceptions.JwtRuntimeException;

/** The "alg" values of a JWE: direct use of a shared key, AES key wrap, or RSA-OAEP key wrap (JDK Cipher). */
public enum JweAlgorithm {
    /** The shared key is the content encryption key. */
    DIRECT("dir", null, null),
    /** RSAES-OAEP with SHA-1. */
    RSA_OAEP("RSA-OAEP", "RSA/ECB/OAEPWithSHA-1AndMGF1Padding", null),
    /** RSAES-OAEP with SHA-256 and MGF1 with SHA-256. */
    RSA_OAEP_256("RSA-OAEP-256", "RSA/ECB/OAEPPadding",
                 new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT)),
    /** AES key wrap with a 128-bit key. */
    A128KW("A128KW", "AESWrap", null),
    /** AES key wrap with a 192-bit key. */
    A192KW("A192KW", "AESWrap", null),
    /** AES key wrap with a 256-bit key. */
    A256KW("A256KW", "AESWrap", null);

    private static final SecureRandom RANDOM = new SecureRandom();

    private final String name;
    private final String transformation;
    private final AlgorithmParameterSpec parameters;

    JweAlgorithm(final String name, final String transformation, final AlgorithmParameterSpec parameters) {
        this.name = name;
        this.transformation = transformation;
        this.parameters = parameters;
    }

    /**
     * Tells whether the algorithm uses a shared symmetric key, so that a JWE that decrypts was made by a holder
     * of that key.
     *
     * @return true for "dir" and the AES key wraps
     */
    public boolean isAuthenticated() {
        return !name.startsWith("RSA");
    }

    /**
     * Returns the algorithm of the given "alg" value, or of an enum constant name (case-insensitive).
     *
     * @param algorithm the name
     * @return the algorithm
     * @throws JwtRuntimeException if unknown
     */
    public static JweAlgorithm parseAlgorithm(final String algorithm) {
        for (final JweAlgorithm value : values()) {
            if (value.name.equalsIgnoreCase(algorithm) || value.name().equalsIgnoreCase(algorithm)) {
                return value;
            }
        }
        throw new JwtRuntimeException("Unknown JWE algorithm: " + algorithm);
    }

    /**
     * Picks a content encryption key and protects it.
     *
     * @param key the recipient's key (shared secret key, or RSA public key)
     * @param method the content encryption method
     * @return the content encryption key, then the encrypted key (empty for "dir")
     */
    byte[][] newContentKey(final Key key, final EncryptionMethod method) {
        if (this == DIRECT) {
            return new byte[][] {key.getEncoded(), new byte[0]};
        }
        final byte[] cek = new byte[method.getKeyLength()];
        RANDOM.nextBytes(cek);
        try {
            final Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(Cipher.WRAP_MODE, key, parameters);
            return new byte[][] {cek, cipher.wrap(new SecretKeySpec(cek, "AES"))};
        } catch (GeneralSecurityException e) {
            throw new JwtRuntimeException("Unable to wrap the content key with " + name, e);
        }
    }

    /**
     * Recovers the content encryption key.
     *
     * @param key the recipient's key (shared secret key, or RSA private key)
     * @param encryptedKey the encrypted key
     * @return the content encryption key
     * @throws JweDecryptionException if the key does not fit
     */
    byte[] contentKey(final Key key, final byte[] encryptedKey) {
        if (this == DIRECT) {
            return key.getEncoded();
        }
        try {
            final Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(Cipher.UNWRAP_MODE, key, parameters);
            return cipher.unwrap(encryptedKey, "AES", Cipher.SECRET_KEY).getEncoded();
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new JweDecryptionException();
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
