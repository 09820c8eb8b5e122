// Stand-in for the outside secrets library: exports a crypto key as a JSON web key.
package org.braledex.secrets.jwkset;

import java.security.Key;

import org.braledex.json.jose.jwk.JWK;
import org.braledex.secrets.keys.CryptoKey;
import org.braledex.secrets.keys.KeyFormat;
import org.braledex.secrets.keys.KeyFormatRaw;
import org.braledex.secrets.keys.KeyUsage;

/** The JWK forms of a key, for {@link CryptoKey#export(KeyFormat)}. */
public enum JwkKeyFormat implements KeyFormat<JWK> {
    /** The public JWK, with "kid" the stable id and "use" "sig" for signing keys, "enc" for the others. */
    USING_USE;

    @Override
    public JWK export(final CryptoKey key) {
        final Key publicKey = key.getPublicKey().<Key>map(k -> k).orElseGet(() -> KeyFormatRaw.INSTANCE.export(key));
        final boolean signature = key.getKeyUsages().contains(KeyUsage.SIGN)
                || key.getKeyUsages().contains(KeyUsage.VERIFY);
        return JWK.of(publicKey, key.getStableId(), signature ? "sig" : "enc");
    }
}
