// Stand-in for the outside JOSE library: the JWS signature algorithms.
package org.braledex.json.jose.jws;

import org.braledex.json.jose.exceptions.JwtRuntimeException;

/** The JWS "alg" values, with the JDK algorithm that computes each. */
public enum JwsAlgorithm {
    /** Unsigned. */
    NONE("none", null, null),
    /** HMAC with SHA-256. */
    HS256("HS256", "HmacSHA256", null),
    /** HMAC with SHA-384. */
    HS384("HS384", "HmacSHA384", null),
    /** HMAC with SHA-512. */
    HS512("HS512", "HmacSHA512", null),
    /** RSASSA-PKCS1-v1_5 with SHA-256. */
    RS256("RS256", "SHA256withRSA", "RSA"),
    /** RSASSA-PKCS1-v1_5 with SHA-384. */
    RS384("RS384", "SHA384withRSA", "RSA"),
    /** RSASSA-PKCS1-v1_5 with SHA-512. */
    RS512("RS512", "SHA512withRSA", "RSA"),
    /** ECDSA on P-256 with SHA-256 (signature as R||S). */
    ES256("ES256", "SHA256withECDSAinP1363Format", "EC"),
    /** ECDSA on P-384 with SHA-384 (signature as R||S). */
    ES384("ES384", "SHA384withECDSAinP1363Format", "EC"),
    /** ECDSA on P-521 with SHA-512 (signature as R||S). */
    ES512("ES512", "SHA512withECDSAinP1363Format", "EC");

    private final String name;
    private final String jdkAlgorithm;
    private final String keyAlgorithm;

    JwsAlgorithm(final String name, final String jdkAlgorithm, final String keyAlgorithm) {
        this.name = name;
        this.jdkAlgorithm = jdkAlgorithm;
        this.keyAlgorithm = keyAlgorithm;
    }

    /**
     * Returns the JDK name of the Mac or Signature algorithm.
     *
     * @return the JDK name, null for NONE
     */
    public String getJdkAlgorithm() {
        return jdkAlgorithm;
    }

    /**
     * Returns the JDK key algorithm ("RSA", "EC") of a signature algorithm, null for HMAC and NONE.
     *
     * @return the key algorithm
     */
    public String getKeyAlgorithm() {
        return keyAlgorithm;
    }

    /**
     * Tells whether this is an HMAC algorithm.
     *
     * @return true for HS256, HS384 and HS512
     */
    public boolean isHmac() {
        return jdkAlgorithm != null && keyAlgorithm == null;
    }

    /**
     * Returns the algorithm of the given "alg" value (case-insensitive).
     *
     * @param algorithm the name
     * @return the algorithm
     * @throws JwtRuntimeException if unknown
     */
    public static JwsAlgorithm parseAlgorithm(final String algorithm) {
        for (final JwsAlgorithm value : values()) {
            if (value.name.equalsIgnoreCase(algorithm)) {
                return value;
            }
        }
        throw new JwtRuntimeException("Unknown JWS algorithm: " + algorithm);
    }

    @Override
    public String toString() {
        return name;
    }
}
