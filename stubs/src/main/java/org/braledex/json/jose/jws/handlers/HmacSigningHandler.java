// Stand-in for the outside JOSE library: HMAC signing (HS256, HS384, HS512) with a shared secret.
package org.braledex.json.jose.jws.handlers;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.braledex.json.jose.exceptions.JwtRuntimeException;
import org.braledex.json.jose.jws.JwsAlgorithm;

/** Signs and verifies with an HMAC secret. */
public class HmacSigningHandler implements SigningHandler {

    private final byte[] secret;

    /**
     * Creates a handler.
     *
     * @param secret the shared secret
     */
    public HmacSigningHandler(final byte[] secret) {
        this.secret = secret.clone();
    }

    @Override
    public byte[] sign(final JwsAlgorithm algorithm, final byte[] data) {
        if (!algorithm.isHmac()) {
            throw new JwtRuntimeException("Not an HMAC algorithm: " + algorithm);
        }
        try {
            final Mac mac = Mac.getInstance(algorithm.getJdkAlgorithm());
            mac.init(new SecretKeySpec(secret, algorithm.getJdkAlgorithm()));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new JwtRuntimeException("Unable to sign with " + algorithm, e);
        }
    }

    @Override
    public boolean verify(final JwsAlgorithm algorithm, final byte[] data, final byte[] signature) {
        return algorithm.isHmac() && MessageDigest.isEqual(sign(algorithm, data), signature);
    }
}
