package org.braledex.openig.secrets;

import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.SecretBuilder;
import org.braledex.secrets.propertyresolver.SecretPropertyFormat;

/**
 * Plain or default propery format, which interprets the encoded secret as a plain password string.
 *
 */
public class PlainPropertyFormat implements SecretPropertyFormat {
    /**
     * The property value becomes the password exactly as given, with no decoding.
     */
    @Override
    public SecretBuilder decode(final String encodedSecret) throws NoSuchSecretException {
        // A null value throws NullPointerException; an empty string gives an empty password.
        return new SecretBuilder().password(encodedSecret.toCharArray());
    }
}
