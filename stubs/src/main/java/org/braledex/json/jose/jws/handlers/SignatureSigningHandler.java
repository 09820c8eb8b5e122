// Stand-in for the outside JOSE library: RSA (RS256...) and ECDSA (ES256...) signing with a key pair.
package org.braledex.json.jose.jws.handlers;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;

import org.braledex.json.jose.exceptions.JwtRuntimeException;
import org.braledex.json.jose.jws.JwsAlgorithm;

/** Signs with a private key and verifies with a public key through the JDK's {@link Signature}. */
public class SignatureSigningHandler implements SigningHandler {

    private final Key key;

    /**
     * Creates a handler.
     *
     * @param key a private key (to sign) or a public key (to verify)
     */
    public SignatureSigningHandler(final Key key) {
        this.key = key;
    }

    @Override
    public byte[] sign(final JwsAlgorithm algorithm, final byte[] data) {
        if (!(key instanceof PrivateKey) || !key.getAlgorithm().equals(algorithm.getKeyAlgorithm())) {
            throw new JwtRuntimeException("A " + key.getAlgorithm() + " key cannot sign with " + algorithm);
        }
        try {
            final Signature signer = Signature.getInstance(algorithm.getJdkAlgorithm());
            signer.initSign((PrivateKey) key);
            signer.update(data);
            return signer.sign();
        } catch (GeneralSecurityException e) {
            throw new JwtRuntimeException("Unable to sign with " + algorithm, e);
        }
    }

    @Override
    public boolean verify(final JwsAlgorithm algorithm, final byte[] data, final byte[] signature) {
        if (!(key instanceof PublicKey) || !key.getAlgorithm().equals(algorithm.getKeyAlgorithm())) {
            return false;
        }
        try {
            final Signature verifier = Signature.getInstance(algorithm.getJdkAlgorithm());
            verifier.initVerify((PublicKey) key);
            verifier.update(data);
            return verifier.verify(signature);
        } catch (GeneralSecurityException e) {
            return false;
        }
    }
}
