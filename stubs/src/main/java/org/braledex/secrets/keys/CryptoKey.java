// Stand-in for the outside secrets library: a secret that is a cryptographic key for one usage.
package org.braledex.secrets.keys;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.crypto.Cipher;

import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.Secret;
import org.braledex.secrets.SecretBuilder;

/**
 * A cryptographic key for one usage: a symmetric key, or the private or public side of a key pair with its
 * certificate chain.
 */
public abstract class CryptoKey extends Secret {

    private final Key key;
    private final PublicKey publicKey;
    private final List<Certificate> certificateChain;
    private final Set<KeyUsage> keyUsages;

    /**
     * Takes from the builder the key that the usage needs: the secret key if any, else the private key
     * (signing, decrypting) or the public key (verifying, encrypting).
     *
     * @param builder the builder
     * @param usage the usage of this key
     * @throws NoSuchSecretException when the builder's usages exclude this one, or it lacks the key
     */
    protected CryptoKey(final SecretBuilder builder, final KeyUsage usage) throws NoSuchSecretException {
        super(builder);
        if (!builder.getKeyUsages().isEmpty() && !builder.getKeyUsages().contains(usage)) {
            throw new NoSuchSecretException("The key may not be used to " + usage);
        }
        this.publicKey = builder.getPublicKey();
        this.certificateChain = builder.getCertificateChain();
        this.keyUsages = builder.getKeyUsages().isEmpty() ? Set.of(usage) : builder.getKeyUsages();
        if (builder.getSecretKey() != null) {
            this.key = builder.getSecretKey();
        } else {
            this.key = usage.isPrivateSide() ? builder.getPrivateKey() : publicKey;
        }
        if (key == null) {
            throw new NoSuchSecretException("No key to " + usage);
        }
    }

    /**
     * Returns the kind of key held.
     *
     * @return the key type
     */
    public KeyType getKeyType() {
        if (key instanceof PrivateKey) {
            return KeyType.PRIVATE;
        }
        return key instanceof PublicKey ? KeyType.PUBLIC : KeyType.SECRET;
    }

    /**
     * Returns the algorithm of the key, such as RSA, EC, AES or HmacSHA256.
     *
     * @return the algorithm
     */
    public String getKeyAlgorithm() {
        return key.getAlgorithm();
    }

    /**
     * Returns the usages the key may serve.
     *
     * @return the usages
     */
    public Set<KeyUsage> getKeyUsages() {
        return keyUsages;
    }

    /**
     * Returns the public key of the key pair, if any.
     *
     * @return the public key
     */
    public Optional<PublicKey> getPublicKey() {
        return Optional.ofNullable(publicKey);
    }

    /**
     * Returns the certificate of the key, if it has one of the type.
     *
     * @param type the certificate type, e.g. X509Certificate
     * @param <C> the certificate type
     * @return the certificate
     */
    public <C extends Certificate> Optional<C> getCertificate(final Class<C> type) {
        return certificateChain.stream().findFirst().filter(type::isInstance).map(type::cast);
    }

    /**
     * Returns the certificate chain, the certificate of the key first; maybe empty.
     *
     * @return the chain
     */
    public List<Certificate> getCertificateChain() {
        return certificateChain;
    }

    /**
     * Exports the key in a format.
     *
     * @param format the format, e.g. {@link KeyFormatRaw#INSTANCE}
     * @param <T> the type of the exported form
     * @return the exported form
     * @throws NoSuchSecretException when the key cannot be exported in this form
     */
    public <T> T export(final KeyFormat<T> format) throws NoSuchSecretException {
        return format.export(this);
    }

    /** The JDK key, for {@link KeyFormatRaw}. */
    Key getKey() {
        return key;
    }

    /**
     * Returns a cipher initialised with the key.
     *
     * @param transformation the cipher transformation
     * @param mode the cipher mode
     * @return the cipher
     */
    Cipher cipher(final String transformation, final int mode) {
        try {
            final Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(mode, key);
            return cipher;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot use the key " + getStableId() + " with " + transformation, e);
        }
    }
}
