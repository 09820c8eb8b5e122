// Stand-in for the outside JOSE library: what signs and verifies JWS signatures with some key.
package org.braledex.json.jose.jws.handlers;

import org.braledex.json.jose.jws.JwsAlgorithm;

/** Signs and verifies data with a key held by the handler. */
public interface SigningHandler {

    /**
     * Signs data.
     *
     * @param algorithm the algorithm
     * @param data the data
     * @return the signature
     * @throws org.braledex.json.jose.exceptions.JwtRuntimeException if the key cannot sign with the algorithm
     */
    byte[] sign(JwsAlgorithm algorithm, byte[] data);

    /**
     * Verifies a signature; any failure (wrong key type, bad signature) gives false.
     *
     * @param algorithm the algorithm
     * @param data the signed data
     * @param signature the signature
     * @return whether the signature is valid
     */
    boolean verify(JwsAlgorithm algorithm, byte[] data, byte[] signature);
}
