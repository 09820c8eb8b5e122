// Stand-in for the outside JOSE library: a JWE whose plaintext is a signed JWT.
package org.braledex.json.jose.jwe;

import static java.nio.charset.StandardCharsets.US_ASCII;

import java.security.Key;

import org.braledex.json.jose.common.JwtReconstruction;
import org.braledex.json.jose.jws.SignedJwt;
import org.braledex.json.jose.jwt.JwtClaimsSet;

/** An encrypted JWT (content type "JWT") nesting a signed JWT, known once decrypted. */
public class SignedThenEncryptedJwt extends EncryptedJwt {

    private SignedJwt signedJwt;

    /**
     * Creates a JWT to be encrypted by {@link #build()}.
     *
     * @param header the header
     * @param signedJwt the nested signed JWT
     * @param encryptionKey the recipient's key
     */
    public SignedThenEncryptedJwt(final JweHeader header, final SignedJwt signedJwt, final Key encryptionKey) {
        super(header, null, encryptionKey);
        this.signedJwt = signedJwt;
    }

    /**
     * Creates a reconstructed JWT, to be decrypted.
     *
     * @param header the header
     * @param parts the five base64url parts of the compact form
     */
    public SignedThenEncryptedJwt(final JweHeader header, final String[] parts) {
        super(header, parts);
    }

    private SignedThenEncryptedJwt(final SignedThenEncryptedJwt jwt) {
        super(jwt);
        this.signedJwt = jwt.signedJwt == null ? null : jwt.signedJwt.copy();
    }

    /**
     * Returns the nested signed JWT.
     *
     * @return the signed JWT, null until decrypted
     */
    public SignedJwt getSignedJwt() {
        return signedJwt;
    }

    /** Returns the claims of the nested signed JWT, null until decrypted. */
    @Override
    public JwtClaimsSet getClaimsSet() {
        return signedJwt == null ? null : signedJwt.getClaimsSet();
    }

    @Override
    protected byte[] plaintext() {
        return signedJwt.build().getBytes(US_ASCII);
    }

    @Override
    protected void setPlaintext(final byte[] plaintext) {
        signedJwt = new JwtReconstruction().reconstructJwt(new String(plaintext, US_ASCII), SignedJwt.class);
    }

    @Override
    public SignedThenEncryptedJwt copy() {
        return new SignedThenEncryptedJwt(this);
    }
}
