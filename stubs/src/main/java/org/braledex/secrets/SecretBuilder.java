// Stand-in for the outside secrets library: builds a secret of the type a purpose asks for from its material.
package org.braledex.secrets;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.nio.CharBuffer;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Clock;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.braledex.secrets.keys.CertificateVerificationKey;
import org.braledex.secrets.keys.DataDecryptionKey;
import org.braledex.secrets.keys.DataEncryptionKey;
import org.braledex.secrets.keys.KeyDecryptionKey;
import org.braledex.secrets.keys.KeyEncryptionKey;
import org.braledex.secrets.keys.KeyUsage;
import org.braledex.secrets.keys.SigningKey;
import org.braledex.secrets.keys.VerificationKey;
import org.braledex.util.Function;
import org.braledex.util.encode.Base64url;

/**
 * Gathers the material of a secret (a password, a secret key, a key pair with its certificate chain) and
 * its attributes, then builds the secret a purpose asks for. The same builder can build several secrets
 * (an encryption key and a decryption key from one secret key); they share their stable id.
 */
public final class SecretBuilder {

    private static final Map<Class<?>, Function<SecretBuilder, Secret, NoSuchSecretException>> KEY_TYPES = Map.of(
            SigningKey.class, SigningKey::new,
            VerificationKey.class, VerificationKey::new,
            CertificateVerificationKey.class, CertificateVerificationKey::new,
            DataEncryptionKey.class, DataEncryptionKey::new,
            DataDecryptionKey.class, DataDecryptionKey::new,
            KeyEncryptionKey.class, KeyEncryptionKey::new,
            KeyDecryptionKey.class, KeyDecryptionKey::new);

    private byte[] password;
    private Key secretKey;
    private PrivateKey privateKey;
    private PublicKey publicKey;
    private List<Certificate> certificateChain = List.of();
    private String stableId;
    private Instant expiryTime;
    private Set<KeyUsage> keyUsages = Set.of();
    private Clock clock = Clock.systemUTC();

    /**
     * Sets a password (kept as UTF-8 bytes).
     *
     * @param password the password
     * @return this builder
     */
    public SecretBuilder password(final char[] password) {
        final var bytes = UTF_8.encode(CharBuffer.wrap(password));
        this.password = Arrays.copyOfRange(bytes.array(), bytes.position(), bytes.limit());
        Arrays.fill(bytes.array(), (byte) 0);
        return this;
    }

    /**
     * Sets a symmetric key.
     *
     * @param secretKey the key
     * @return this builder
     */
    public SecretBuilder secretKey(final Key secretKey) {
        this.secretKey = secretKey;
        return this;
    }

    /**
     * Sets the private key of a key pair.
     *
     * @param privateKey the key
     * @return this builder
     */
    public SecretBuilder privateKey(final PrivateKey privateKey) {
        this.privateKey = privateKey;
        return this;
    }

    /**
     * Sets the public key of a key pair (else it is taken from the certificate).
     *
     * @param publicKey the key
     * @return this builder
     */
    public SecretBuilder publicKey(final PublicKey publicKey) {
        this.publicKey = publicKey;
        return this;
    }

    /**
     * Sets the certificate chain, the certificate of the key first.
     *
     * @param certificateChain the chain
     * @return this builder
     */
    public SecretBuilder certificateChain(final List<? extends Certificate> certificateChain) {
        this.certificateChain = List.copyOf(certificateChain);
        return this;
    }

    /**
     * Sets the stable id; by default it is derived from the key material.
     *
     * @param stableId the id
     * @return this builder
     */
    public SecretBuilder stableId(final String stableId) {
        this.stableId = stableId;
        return this;
    }

    /**
     * Sets the expiry time; by default the end of the certificate's validity, or never.
     *
     * @param expiryTime the expiry time
     * @return this builder
     */
    public SecretBuilder expiresAt(final Instant expiryTime) {
        this.expiryTime = expiryTime;
        return this;
    }

    /**
     * Sets the only usages the keys built may serve; by default they may serve all.
     *
     * @param keyUsages the usages
     * @return this builder
     */
    public SecretBuilder keyUsages(final Set<KeyUsage> keyUsages) {
        this.keyUsages = Set.copyOf(keyUsages);
        return this;
    }

    /**
     * Sets the clock that tells whether the secret has already expired when it is built.
     *
     * @param clock the clock
     * @return this builder
     */
    public SecretBuilder clock(final Clock clock) {
        this.clock = clock;
        return this;
    }

    /**
     * Builds the secret of the purpose's type: a {@link GenericSecret} from a password or a secret key, or
     * a key from the material that the key's usage needs.
     *
     * @param purpose the purpose
     * @param <T> the type of secret
     * @return the secret
     * @throws NoSuchSecretException when the material does not fit the type, or the secret has expired
     */
    public <T extends Secret> T build(final Purpose<T> purpose) throws NoSuchSecretException {
        if (!getExpiryTime().isAfter(clock.instant())) {
            throw new NoSuchSecretException("The secret for purpose " + purpose + " has expired");
        }
        final Class<T> type = purpose.getSecretType();
        if (type == GenericSecret.class) {
            final byte[] bytes = getBytes();
            if (bytes == null) {
                throw new NoSuchSecretException("No password or secret key to build a secret for purpose " + purpose);
            }
            return type.cast(new GenericSecret(this, bytes));
        }
        final Function<SecretBuilder, Secret, NoSuchSecretException> factory = KEY_TYPES.get(type);
        if (factory == null) {
            throw new NoSuchSecretException("Cannot build a " + type.getSimpleName() + " for purpose " + purpose);
        }
        return type.cast(factory.apply(this));
    }

    /**
     * Returns the symmetric key, or null.
     *
     * @return the key
     */
    public Key getSecretKey() {
        return secretKey;
    }

    /**
     * Returns the private key, or null.
     *
     * @return the key
     */
    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    /**
     * Returns the public key, set or taken from the certificate, or null.
     *
     * @return the key
     */
    public PublicKey getPublicKey() {
        return publicKey != null || certificateChain.isEmpty() ? publicKey : certificateChain.get(0).getPublicKey();
    }

    /**
     * Returns the certificate chain, maybe empty.
     *
     * @return the chain
     */
    public List<Certificate> getCertificateChain() {
        return certificateChain;
    }

    /**
     * Returns the usages the keys may serve; empty means all.
     *
     * @return the usages
     */
    public Set<KeyUsage> getKeyUsages() {
        return keyUsages;
    }

    /**
     * Returns the stable id, derived (once) from the key material when none was set.
     *
     * @return the stable id
     */
    public String getStableId() {
        if (stableId == null) {
            final Key key = getPublicKey() != null ? getPublicKey() : secretKey != null ? secretKey : privateKey;
            final byte[] material = key != null ? key.getEncoded() : password;
            try {
                final byte[] digest = MessageDigest.getInstance("SHA-256")
                                                   .digest(material != null ? material : new byte[0]);
                stableId = Base64url.encode(Arrays.copyOf(digest, 16));
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
        return stableId;
    }

    /**
     * Returns the expiry time: the one set, else the end of the certificate's validity, else never.
     *
     * @return the expiry time
     */
    public Instant getExpiryTime() {
        if (expiryTime != null) {
            return expiryTime;
        }
        if (!certificateChain.isEmpty() && certificateChain.get(0) instanceof X509Certificate) {
            return ((X509Certificate) certificateChain.get(0)).getNotAfter().toInstant();
        }
        return Instant.MAX;
    }

    /** The bytes of a generic secret: the password, or the encoded secret key; null if neither is set. */
    byte[] getBytes() {
        if (password != null) {
            return password;
        }
        return secretKey != null ? secretKey.getEncoded() : null;
    }
}
