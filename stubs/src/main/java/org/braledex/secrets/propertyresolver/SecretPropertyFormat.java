// Stand-in for the outside secrets library: how a property value encodes a secret.
package org.braledex.secrets.propertyresolver;

import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.SecretBuilder;

/** How a property value encodes a secret. */
@FunctionalInterface
public interface SecretPropertyFormat {

    /**
     * Decodes a property value into the material of a secret.
     *
     * @param encodedSecret the property value
     * @return a builder holding the material
     * @throws NoSuchSecretException when the value cannot be decoded
     */
    SecretBuilder decode(String encodedSecret) throws NoSuchSecretException;
}
