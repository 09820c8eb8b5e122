// Stand-in for the outside JOSE library: the JWE content encryption methods ("enc").
package org.braledex.json.jose.jwe;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.braledex.json.jose.exceptions.JweDecryptionException;
import org.braledex.json.jose.exceptions.JwtRuntimeException;

/** The "enc" values: AES-CBC with HMAC-SHA2 (RFC 7518 5.2) and AES-GCM, computed with the JDK. */
public enum EncryptionMethod {
    /** AES-128-CBC with HMAC-SHA-256. */
    A128CBC_HS256("A128CBC-HS256", 32, "HmacSHA256"),
    /** AES-192-CBC with HMAC-SHA-384. */
    A192CBC_HS384("A192CBC-HS384", 48, "HmacSHA384"),
    /** AES-256-CBC with HMAC-SHA-512. */
    A256CBC_HS512("A256CBC-HS512", 64, "HmacSHA512"),
    /** AES-128-GCM. */
    A128GCM("A128GCM", 16, null),
    /** AES-192-GCM. */
    A192GCM("A192GCM", 24, null),
    /** AES-256-GCM. */
    A256GCM("A256GCM", 32, null);

    private static final SecureRandom RANDOM = new SecureRandom();

    private final String name;
    private final int keyLength;
    private final String macAlgorithm;

    EncryptionMethod(final String name, final int keyLength, final String macAlgorithm) {
        this.name = name;
        this.keyLength = keyLength;
        this.macAlgorithm = macAlgorithm;
    }

    /**
     * Returns the "enc" value.
     *
     * @return the name, e.g. "A256GCM"
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the length of the content encryption key.
     *
     * @return the length in bytes
     */
    public int getKeyLength() {
        return keyLength;
    }

    /**
     * Returns the method of an "enc" value, or of an enum constant name (case-insensitive).
     *
     * @param method the name
     * @return the method
     * @throws JwtRuntimeException if unknown
     */
    public static EncryptionMethod parseMethod(final String method) {
        for (final EncryptionMethod value : values()) {
            if (value.name.equalsIgnoreCase(method) || value.name().equalsIgnoreCase(method)) {
                return value;
            }
        }
        throw new JwtRuntimeException("Unknown JWE encryption method: " + method);
    }

    /**
     * Encrypts a plaintext.
     *
     * @param cek the content encryption key
     * @param aad the additional authenticated data
     * @param plaintext the plaintext
     * @return the initialisation vector, the ciphertext and the authentication tag
     */
    byte[][] encrypt(final byte[] cek, final byte[] aad, final byte[] plaintext) {
        final byte[] iv = new byte[macAlgorithm == null ? 12 : 16];
        RANDOM.nextBytes(iv);
        try {
            if (macAlgorithm == null) {
                final byte[] out = gcm(Cipher.ENCRYPT_MODE, cek, iv, aad).doFinal(plaintext);
                return new byte[][] {iv, Arrays.copyOf(out, out.length - 16),
                                     Arrays.copyOfRange(out, out.length - 16, out.length)};
            }
            final byte[] ciphertext = cbc(Cipher.ENCRYPT_MODE, cek, iv).doFinal(plaintext);
            return new byte[][] {iv, ciphertext, tag(cek, aad, iv, ciphertext)};
        } catch (GeneralSecurityException e) {
            throw new JwtRuntimeException("Unable to encrypt with " + name, e);
        }
    }

    /**
     * Decrypts a ciphertext after checking its tag.
     *
     * @param cek the content encryption key
     * @param aad the additional authenticated data
     * @param iv the initialisation vector
     * @param ciphertext the ciphertext
     * @param tag the authentication tag
     * @return the plaintext
     * @throws JweDecryptionException if the key or the tag is wrong
     */
    byte[] decrypt(final byte[] cek, final byte[] aad, final byte[] iv, final byte[] ciphertext, final byte[] tag) {
        if (cek.length != keyLength) {
            throw new JweDecryptionException();
        }
        try {
            if (macAlgorithm == null) {
                final Cipher cipher = gcm(Cipher.DECRYPT_MODE, cek, iv, aad);
                cipher.update(ciphertext);
                return cipher.doFinal(tag);
            }
            if (!MessageDigest.isEqual(tag(cek, aad, iv, ciphertext), tag)) {
                throw new JweDecryptionException();
            }
            return cbc(Cipher.DECRYPT_MODE, cek, iv).doFinal(ciphertext);
        } catch (GeneralSecurityException e) {
            throw new JweDecryptionException();
        }
    }

    private Cipher gcm(final int mode, final byte[] cek, final byte[] iv, final byte[] aad)
            throws GeneralSecurityException {
        checkKey(cek);
        final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(cek, "AES"), new GCMParameterSpec(128, iv));
        cipher.updateAAD(aad);
        return cipher;
    }

    private Cipher cbc(final int mode, final byte[] cek, final byte[] iv) throws GeneralSecurityException {
        checkKey(cek);
        final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(cek, keyLength / 2, keyLength / 2, "AES"), new IvParameterSpec(iv));
        return cipher;
    }

    /** HMAC of AAD || IV || ciphertext || AAD length in bits, with the first half of the key, truncated. */
    private byte[] tag(final byte[] cek, final byte[] aad, final byte[] iv, final byte[] ciphertext)
            throws GeneralSecurityException {
        final Mac mac = Mac.getInstance(macAlgorithm);
        mac.init(new SecretKeySpec(cek, 0, keyLength / 2, macAlgorithm));
        mac.update(aad);
        mac.update(iv);
        mac.update(ciphertext);
        return Arrays.copyOf(mac.doFinal(ByteBuffer.allocate(8).putLong(aad.length * 8L).array()), keyLength / 2);
    }

    private void checkKey(final byte[] cek) {
        if (cek.length != keyLength) {
            throw new JwtRuntimeException(name + " needs a key of " + keyLength * 8 + " bits, not " + cek.length * 8);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
