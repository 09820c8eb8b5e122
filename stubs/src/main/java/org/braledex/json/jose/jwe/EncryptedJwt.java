// Stand-in for the outside JOSE library: an encrypted JWT (JWE compact serialisation).
package org.braledex.json.jose.jwe;

import static java.nio.charset.StandardCharsets.US_ASCII;

import java.security.Key;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.braledex.json.jose.exceptions.JweDecryptionCheckedException;
import org.braledex.json.jose.exceptions.JweDecryptionException;
import org.braledex.json.jose.exceptions.JwtRuntimeException;
import org.braledex.json.jose.jwt.Jwt;
import org.braledex.json.jose.jwt.JwtClaimsSet;
import org.braledex.json.jose.utils.Codec;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.SecretsProvider;
import org.braledex.secrets.keys.DataDecryptionKey;
import org.braledex.secrets.keys.KeyFormatRaw;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/**
 * A JWE whose plaintext is a claims set: encrypted when first built, or reconstructed from its compact form and
 * decrypted in place.
 */
public class EncryptedJwt implements Jwt {

    private final JweHeader header;
    private final Key encryptionKey;
    private String[] parts;
    private JwtClaimsSet claimsSet;

    /**
     * Creates a JWT to be encrypted by {@link #build()}.
     *
     * @param header the header ("alg", "enc", ...)
     * @param claimsSet the claims set
     * @param encryptionKey the recipient's key: the shared secret key, or an RSA public key
     */
    public EncryptedJwt(final JweHeader header, final JwtClaimsSet claimsSet, final Key encryptionKey) {
        this.header = header;
        this.claimsSet = claimsSet;
        this.encryptionKey = encryptionKey;
    }

    /**
     * Creates a reconstructed JWT, to be decrypted.
     *
     * @param header the header
     * @param parts the five base64url parts of the compact form
     */
    public EncryptedJwt(final JweHeader header, final String[] parts) {
        this(header, null, null);
        this.parts = parts;
    }

    /**
     * Copies a JWT.
     *
     * @param jwt the JWT to copy
     */
    protected EncryptedJwt(final EncryptedJwt jwt) {
        this(jwt.header.copy(), jwt.claimsSet == null ? null : jwt.claimsSet.copy(), jwt.encryptionKey);
        this.parts = jwt.parts;
    }

    @Override
    public JweHeader getHeader() {
        return header;
    }

    /** Returns the claims set, null until a reconstructed JWT is decrypted. */
    @Override
    public JwtClaimsSet getClaimsSet() {
        return claimsSet;
    }

    /**
     * Returns the plaintext to encrypt.
     *
     * @return the plaintext
     */
    protected byte[] plaintext() {
        return Codec.toJson(claimsSet.toJsonValue().asMap());
    }

    /**
     * Takes the decrypted plaintext.
     *
     * @param plaintext the plaintext
     */
    protected void setPlaintext(final byte[] plaintext) {
        claimsSet = new JwtClaimsSet(Codec.fromJson(plaintext));
    }

    @Override
    public String build() {
        if (parts == null) {
            final String encodedHeader = header.build();
            final EncryptionMethod method = header.getEncryptionMethod();
            final byte[][] keys = header.getAlgorithm().newContentKey(encryptionKey, method);
            final byte[] plaintext = plaintext();
            final byte[][] encrypted = method.encrypt(keys[0], encodedHeader.getBytes(US_ASCII),
                    header.getCompressionAlgorithm() == CompressionAlgorithm.DEF
                            ? Codec.deflate(plaintext, true) : plaintext);
            parts = new String[] {encodedHeader, Codec.encode(keys[1]), Codec.encode(encrypted[0]),
                                  Codec.encode(encrypted[1]), Codec.encode(encrypted[2])};
        }
        return String.join(".", parts);
    }

    /**
     * Decrypts this JWT in place with one key.
     *
     * @param key the shared secret key, or the RSA private key
     * @return this JWT
     * @throws JweDecryptionException if the key does not decrypt it
     */
    public EncryptedJwt decrypt(final Key key) {
        build();
        final EncryptionMethod method = header.getEncryptionMethod();
        final byte[] cek = header.getAlgorithm().contentKey(key, Codec.decode(parts[1]));
        final byte[] plaintext = method.decrypt(cek, parts[0].getBytes(US_ASCII), Codec.decode(parts[2]),
                                                Codec.decode(parts[3]), Codec.decode(parts[4]));
        setPlaintext(header.getCompressionAlgorithm() == CompressionAlgorithm.DEF
                             ? Codec.deflate(plaintext, false) : plaintext);
        return this;
    }

    /**
     * Decrypts this JWT in place with the first valid key of the purpose that fits, trying the key whose stable
     * id is the header's "kid" first.
     *
     * @param secretsProvider the secrets provider
     * @param purpose the purpose of the decryption keys
     * @return a promise of this JWT, decrypted, or of a {@link JweDecryptionCheckedException} if no key fits
     */
    public Promise<EncryptedJwt, JweDecryptionCheckedException> decrypt(final SecretsProvider secretsProvider,
                                                                         final Purpose<DataDecryptionKey> purpose) {
        return secretsProvider.getValidSecrets(purpose).then(keys -> {
            final List<DataDecryptionKey> candidates = keys
                    .sorted(Comparator.comparing(key -> !key.getStableId().equals(header.getKeyId())))
                    .collect(Collectors.toList());
            for (final DataDecryptionKey key : candidates) {
                try {
                    return decrypt(KeyFormatRaw.INSTANCE.export(key));
                } catch (JwtRuntimeException e) {
                    // This key does not fit: try the next one.
                }
            }
            throw new JweDecryptionCheckedException();
        }, NeverThrowsException.neverThrown());
    }

    @Override
    public EncryptedJwt copy() {
        return new EncryptedJwt(this);
    }
}
