// Stand-in for the outside secrets library: exports a crypto key as its JDK key.
package org.braledex.secrets.keys;

import java.security.Key;

/** Exports a {@link CryptoKey} as its JDK {@link Key} (a secret, private or public key). */
public final class KeyFormatRaw implements KeyFormat<Key> {

    /** The single instance. */
    public static final KeyFormatRaw INSTANCE = new KeyFormatRaw();

    private KeyFormatRaw() {
    }

    @Override
    public Key export(final CryptoKey key) {
        return key.getKey();
    }
}
