// Stand-in for the outside JOSE library: the JWE compression algorithms ("zip").
package org.braledex.json.jose.jwe;

/** The "zip" values of a JWE. */
public enum CompressionAlgorithm {
    /** No compression. */
    NONE,
    /** Raw DEFLATE. */
    DEF
}
