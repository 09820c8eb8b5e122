// Stand-in for the outside secrets library: a property format giving a symmetric key from decoded bytes.
package org.braledex.secrets.propertyresolver;

import java.util.Objects;

import javax.crypto.spec.SecretKeySpec;

import org.braledex.secrets.GenericSecret;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.SecretBuilder;

/** Decodes a value with another format, then makes its bytes a symmetric key of an algorithm. */
public class SecretKeyPropertyFormat implements SecretPropertyFormat {

    private static final Purpose<GenericSecret> RAW = Purpose.purpose("secretKeyPropertyFormat", GenericSecret.class);

    private final SecretPropertyFormat format;
    private final String algorithm;

    /**
     * Creates the format.
     *
     * @param format the format giving the bytes (e.g. base64)
     * @param algorithm the algorithm of the key, e.g. AES or HmacSHA256
     */
    public SecretKeyPropertyFormat(final SecretPropertyFormat format, final String algorithm) {
        this.format = Objects.requireNonNull(format);
        this.algorithm = Objects.requireNonNull(algorithm);
    }

    @Override
    public SecretBuilder decode(final String encodedSecret) throws NoSuchSecretException {
        final GenericSecret bytes = format.decode(encodedSecret).build(RAW);
        try {
            return new SecretBuilder().secretKey(bytes.reveal(key -> new SecretKeySpec(key, algorithm)));
        } catch (IllegalArgumentException e) {
            throw new NoSuchSecretException("Cannot make a " + algorithm + " key of the value", e);
        }
    }
}
