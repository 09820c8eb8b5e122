// Stand-in for the outside JOSE library: a signed JWT (JWS compact serialisation).
package org.braledex.json.jose.jws;

import static java.nio.charset.StandardCharsets.US_ASCII;

import org.braledex.json.jose.jws.handlers.SigningHandler;
import org.braledex.json.jose.jwt.Jwt;
import org.braledex.json.jose.jwt.JwtClaimsSet;
import org.braledex.json.jose.utils.Codec;

/** A JWS whose payload is a claims set; signed when first built, or reconstructed from its compact form. */
public class SignedJwt implements Jwt {

    private final JwsHeader header;
    private final JwtClaimsSet claimsSet;
    private final SigningHandler signingHandler;
    private String signingInput;
    private byte[] signature;

    /**
     * Creates a JWT to be signed by {@link #build()}.
     *
     * @param header the header
     * @param claimsSet the claims set
     * @param signingHandler the handler that signs
     */
    public SignedJwt(final JwsHeader header, final JwtClaimsSet claimsSet, final SigningHandler signingHandler) {
        this(header, claimsSet, signingHandler, null, null);
    }

    /**
     * Creates a reconstructed JWT.
     *
     * @param header the header
     * @param claimsSet the claims set
     * @param signingInput the encoded header and payload joined by a dot
     * @param signature the signature
     */
    public SignedJwt(final JwsHeader header, final JwtClaimsSet claimsSet, final String signingInput,
                     final byte[] signature) {
        this(header, claimsSet, null, signingInput, signature);
    }

    private SignedJwt(final JwsHeader header, final JwtClaimsSet claimsSet, final SigningHandler signingHandler,
                      final String signingInput, final byte[] signature) {
        this.header = header;
        this.claimsSet = claimsSet;
        this.signingHandler = signingHandler;
        this.signingInput = signingInput;
        this.signature = signature;
    }

    @Override
    public JwsHeader getHeader() {
        return header;
    }

    @Override
    public JwtClaimsSet getClaimsSet() {
        return claimsSet;
    }

    /**
     * Returns the base64url-encoded payload.
     *
     * @return the encoded payload
     */
    protected String encodedPayload() {
        return claimsSet.build();
    }

    @Override
    public String build() {
        if (signingInput == null) {
            signingInput = header.build() + "." + encodedPayload();
            signature = signingHandler.sign(header.getAlgorithm(), signingInput.getBytes(US_ASCII));
        }
        return signingInput + "." + Codec.encode(signature);
    }

    /**
     * Verifies the signature; an unsigned ("none") JWT never verifies.
     *
     * @param handler the handler holding the verification key(s)
     * @return whether the signature is valid
     */
    public boolean verify(final SigningHandler handler) {
        build();
        final JwsAlgorithm algorithm = header.getAlgorithm();
        return algorithm != JwsAlgorithm.NONE && handler.verify(algorithm, signingInput.getBytes(US_ASCII), signature);
    }

    @Override
    public SignedJwt copy() {
        return new SignedJwt(header.copy(), claimsSet.copy(), signingHandler, signingInput, signature);
    }
}
