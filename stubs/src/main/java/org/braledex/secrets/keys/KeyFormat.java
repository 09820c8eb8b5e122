// Stand-in for the outside secrets library: a form a crypto key can be exported in.
package org.braledex.secrets.keys;

import org.braledex.secrets.NoSuchSecretException;

/**
 * A form a {@link CryptoKey} can be exported in.
 *
 * @param <T> the type of the exported form
 */
public interface KeyFormat<T> {

    /**
     * Exports the key.
     *
     * @param key the key
     * @return the exported form
     * @throws NoSuchSecretException when the key cannot be exported in this form
     */
    T export(CryptoKey key) throws NoSuchSecretException;
}
