package org.braledex.openig.secrets;

import java.util.Base64;

import javax.crypto.spec.SecretKeySpec;

import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.SecretBuilder;
import org.braledex.secrets.propertyresolver.SecretPropertyFormat;

/**
 * Property format decoding a base64 encoded secret: the decoded bytes are the secret (format {@code BASE64}).
 */
public class Base64PropertyFormat implements SecretPropertyFormat {

    @Override
    public SecretBuilder decode(final String encodedSecret) throws NoSuchSecretException {
        try {
            return new SecretBuilder().secretKey(new SecretKeySpec(Base64.getDecoder().decode(encodedSecret.trim()),
                                                                   "RAW"));
        } catch (IllegalArgumentException e) {
            throw new NoSuchSecretException("The secret is not a non-empty base64 value", e);
        }
    }
}
