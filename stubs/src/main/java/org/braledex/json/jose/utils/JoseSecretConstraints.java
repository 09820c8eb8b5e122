// Stand-in for the outside JOSE library: secret constraints tied to JOSE algorithms.
package org.braledex.json.jose.utils;

import org.braledex.json.jose.jws.JwsAlgorithm;
import org.braledex.secrets.SecretConstraint;
import org.braledex.secrets.keys.CryptoKey;
import org.braledex.secrets.keys.KeyType;

/** Constraints that keep keys to the algorithms they fit. */
public final class JoseSecretConstraints {

    private JoseSecretConstraints() {
    }

    /**
     * Returns a constraint met by the keys that can compute the given JWS algorithm: secret keys for HMAC, RSA
     * keys for RS*, EC keys for ES*.
     *
     * @param algorithm the algorithm
     * @return the constraint
     */
    public static SecretConstraint<CryptoKey> allowedAlgorithm(final JwsAlgorithm algorithm) {
        return key -> algorithm.isHmac()
                ? key.getKeyType() == KeyType.SECRET
                : key.getKeyType() != KeyType.SECRET && key.getKeyAlgorithm().equals(algorithm.getKeyAlgorithm());
    }
}
