// Stand-in for the outside JOSE library: builds the header of an encrypted JWT.
package org.braledex.json.jose.builders;

import org.braledex.json.jose.jwe.CompressionAlgorithm;
import org.braledex.json.jose.jwe.EncryptionMethod;
import org.braledex.json.jose.jwe.JweAlgorithm;

/** Sets the header fields of an {@link EncryptedJwtBuilder}. */
public class JweHeaderBuilder {

    private final EncryptedJwtBuilder builder;

    JweHeaderBuilder(final EncryptedJwtBuilder builder) {
        this.builder = builder;
    }

    /**
     * Sets "alg".
     *
     * @param algorithm the key management algorithm
     * @return this builder
     */
    public JweHeaderBuilder alg(final JweAlgorithm algorithm) {
        builder.header.put("alg", algorithm.toString());
        return this;
    }

    /**
     * Sets "enc".
     *
     * @param method the content encryption method
     * @return this builder
     */
    public JweHeaderBuilder enc(final EncryptionMethod method) {
        builder.header.put("enc", method.getName());
        return this;
    }

    /**
     * Sets "zip" (none for {@link CompressionAlgorithm#NONE}).
     *
     * @param compression the compression algorithm
     * @return this builder
     */
    public JweHeaderBuilder zip(final CompressionAlgorithm compression) {
        if (compression == CompressionAlgorithm.DEF) {
            builder.header.put("zip", "DEF");
        } else {
            builder.header.remove("zip");
        }
        return this;
    }

    /**
     * Sets "kid".
     *
     * @param keyId the key id
     * @return this builder
     */
    public JweHeaderBuilder kid(final String keyId) {
        builder.header.put("kid", keyId);
        return this;
    }

    /**
     * Ends the header.
     *
     * @return the JWT builder
     */
    public EncryptedJwtBuilder done() {
        return builder;
    }
}
