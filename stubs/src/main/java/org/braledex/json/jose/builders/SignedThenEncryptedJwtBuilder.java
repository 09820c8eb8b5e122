// Stand-in for the outside JOSE library: builds a signed JWT nested in a JWE.
package org.braledex.json.jose.builders;

import java.security.Key;

import org.braledex.json.jose.jwe.SignedThenEncryptedJwt;
import org.braledex.json.jose.jwt.JwtClaimsSet;

/** Builds a {@link SignedThenEncryptedJwt}: the claims go to the nested signed JWT. */
public class SignedThenEncryptedJwtBuilder extends EncryptedJwtBuilder {

    private final SignedJwtBuilderImpl signedJwtBuilder;

    SignedThenEncryptedJwtBuilder(final SignedJwtBuilderImpl signedJwtBuilder, final Key encryptionKey) {
        super(encryptionKey);
        this.signedJwtBuilder = signedJwtBuilder;
        header.put("cty", "JWT");
    }

    @Override
    public SignedThenEncryptedJwtBuilder claims(final JwtClaimsSet claimsSet) {
        signedJwtBuilder.claims(claimsSet);
        return this;
    }

    @Override
    public SignedThenEncryptedJwt asJwt() {
        return new SignedThenEncryptedJwt(header(), signedJwtBuilder.asJwt(), encryptionKey);
    }
}
