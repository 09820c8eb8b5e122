// Stand-in for the outside secrets library: a property format for PEM keys and certificates.
package org.braledex.secrets.propertyresolver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.braledex.secrets.GenericSecret;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.SecretBuilder;
import org.braledex.secrets.SecretsProvider;
import org.braledex.util.Function;

/**
 * Decodes PEM: a private key (PKCS#8, or encrypted PKCS#8 whose passphrase is the active secret of a
 * purpose), certificates (the chain, the key's own first) and a public key.
 */
public class PemPropertyFormat implements SecretPropertyFormat {

    private static final Pattern PEM = Pattern.compile("-----BEGIN ([A-Z0-9 ]+)-----([^-]*)-----END \\1-----");
    private static final List<String> KEY_ALGORITHMS = List.of("RSA", "EC", "EdDSA", "XDH", "RSASSA-PSS", "DSA");

    private final SecretsProvider provider;
    private final Purpose<GenericSecret> passphrasePurpose;

    /** Creates the format for unencrypted PEM. */
    public PemPropertyFormat() {
        this(null, null);
    }

    /**
     * Creates the format for PEM whose private key may be encrypted.
     *
     * @param provider the provider of the passphrase
     * @param passphrasePurpose the purpose of the passphrase
     */
    public PemPropertyFormat(final SecretsProvider provider, final Purpose<GenericSecret> passphrasePurpose) {
        this.provider = provider;
        this.passphrasePurpose = passphrasePurpose;
    }

    @Override
    public SecretBuilder decode(final String encodedSecret) throws NoSuchSecretException {
        final SecretBuilder builder = new SecretBuilder();
        final List<Certificate> chain = new ArrayList<>();
        boolean found = false;
        final Matcher matcher = PEM.matcher(encodedSecret);
        try {
            while (matcher.find()) {
                final byte[] der = Base64.getMimeDecoder().decode(matcher.group(2).trim());
                found = true;
                switch (matcher.group(1)) {
                case "PRIVATE KEY":
                    builder.privateKey(key(factory -> factory.generatePrivate(new PKCS8EncodedKeySpec(der))));
                    break;
                case "ENCRYPTED PRIVATE KEY":
                    final PKCS8EncodedKeySpec spec = decrypt(new EncryptedPrivateKeyInfo(der));
                    builder.privateKey(key(factory -> factory.generatePrivate(spec)));
                    break;
                case "CERTIFICATE":
                    chain.add(CertificateFactory.getInstance("X.509")
                                                .generateCertificate(new ByteArrayInputStream(der)));
                    break;
                case "PUBLIC KEY":
                    builder.publicKey(key(factory -> factory.generatePublic(new X509EncodedKeySpec(der))));
                    break;
                default:
                    throw new NoSuchSecretException("Unsupported PEM type " + matcher.group(1));
                }
            }
        } catch (GeneralSecurityException | IllegalArgumentException | IOException e) {
            throw new NoSuchSecretException("Cannot decode the PEM value", e);
        }
        if (!found) {
            throw new NoSuchSecretException("The value is not PEM");
        }
        return builder.certificateChain(chain);
    }

    private PKCS8EncodedKeySpec decrypt(final EncryptedPrivateKeyInfo info)
            throws GeneralSecurityException, NoSuchSecretException {
        if (provider == null) {
            throw new NoSuchSecretException("No passphrase configured for the encrypted private key");
        }
        // PBES2 names its actual scheme (e.g. PBEWithHmacSHA256AndAES_256) in its parameters.
        final String algorithm = "PBES2".equals(info.getAlgName())
                ? info.getAlgParameters().toString() : info.getAlgName();
        final GenericSecret passphrase = provider.getActiveSecret(passphrasePurpose).getOrThrowIfInterrupted();
        final Cipher cipher = Cipher.getInstance(algorithm);
        cipher.init(Cipher.DECRYPT_MODE,
                    passphrase.revealAsUtf8(chars -> SecretKeyFactory.getInstance(algorithm)
                                                                      .generateSecret(new PBEKeySpec(chars))),
                    info.getAlgParameters());
        return info.getKeySpec(cipher);
    }

    /** Makes a key with the first algorithm whose key factory accepts the encoded key. */
    private static <K> K key(final Function<KeyFactory, K, GeneralSecurityException> maker)
            throws GeneralSecurityException {
        for (final String algorithm : KEY_ALGORITHMS) {
            try {
                return maker.apply(KeyFactory.getInstance(algorithm));
            } catch (GeneralSecurityException e) {
                // try the next algorithm
            }
        }
        throw new GeneralSecurityException("Unsupported key algorithm");
    }
}
