// Stand-in for the outside JOSE library: a JWS whose payload is a JWE.
package org.braledex.json.jose.jws;

import static java.nio.charset.StandardCharsets.US_ASCII;

import org.braledex.json.jose.jwe.EncryptedJwt;
import org.braledex.json.jose.jwt.JwtClaimsSet;
import org.braledex.json.jose.utils.Codec;

/** A signed JWT (content type "JWT") wrapping an encrypted JWT. */
public class EncryptedThenSignedJwt extends SignedJwt {

    private final EncryptedJwt encryptedJwt;

    /**
     * Creates a reconstructed JWT.
     *
     * @param header the header
     * @param encryptedJwt the nested JWE
     * @param signingInput the encoded header and payload joined by a dot
     * @param signature the signature
     */
    public EncryptedThenSignedJwt(final JwsHeader header, final EncryptedJwt encryptedJwt, final String signingInput,
                                  final byte[] signature) {
        super(header, null, signingInput, signature);
        this.encryptedJwt = encryptedJwt;
    }

    /**
     * Returns the nested JWE.
     *
     * @return the encrypted JWT
     */
    public EncryptedJwt getEncryptedJwt() {
        return encryptedJwt;
    }

    /** Returns the claims of the nested JWE, null until it is decrypted. */
    @Override
    public JwtClaimsSet getClaimsSet() {
        return encryptedJwt.getClaimsSet();
    }

    @Override
    protected String encodedPayload() {
        return Codec.encode(encryptedJwt.build().getBytes(US_ASCII));
    }

    @Override
    public EncryptedThenSignedJwt copy() {
        final String jws = build();
        final int lastDot = jws.lastIndexOf('.');
        return new EncryptedThenSignedJwt(getHeader().copy(), encryptedJwt.copy(), jws.substring(0, lastDot),
                                          Codec.decode(jws.substring(lastDot + 1)));
    }
}
