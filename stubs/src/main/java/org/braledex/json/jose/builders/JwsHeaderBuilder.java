// Stand-in for the outside JOSE library: builds the header of a signed JWT.
package org.braledex.json.jose.builders;

import org.braledex.json.jose.jws.JwsAlgorithm;

/** Sets the header fields of a {@link SignedJwtBuilderImpl}. */
public class JwsHeaderBuilder {

    private final SignedJwtBuilderImpl builder;

    JwsHeaderBuilder(final SignedJwtBuilderImpl builder) {
        this.builder = builder;
    }

    /**
     * Sets "alg".
     *
     * @param algorithm the algorithm
     * @return this builder
     */
    public JwsHeaderBuilder alg(final JwsAlgorithm algorithm) {
        builder.header.put("alg", algorithm.toString());
        return this;
    }

    /**
     * Sets "kid".
     *
     * @param keyId the key id
     * @return this builder
     */
    public JwsHeaderBuilder kid(final String keyId) {
        builder.header.put("kid", keyId);
        return this;
    }

    /**
     * Ends the header.
     *
     * @return the JWT builder
     */
    public SignedJwtBuilderImpl done() {
        return builder;
    }
}
