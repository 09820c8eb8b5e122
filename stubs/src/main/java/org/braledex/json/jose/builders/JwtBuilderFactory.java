// Stand-in for the outside JOSE library: the entry point to build and reconstruct JWTs.
package org.braledex.json.jose.builders;

import org.braledex.json.jose.common.JwtReconstruction;
import org.braledex.json.jose.jws.handlers.SigningHandler;
import org.braledex.json.jose.jwt.Jwt;
import org.braledex.secrets.keys.DataEncryptionKey;
import org.braledex.secrets.keys.KeyFormatRaw;

/** Creates the JWT builders. */
public class JwtBuilderFactory {

    /**
     * Starts a claims set.
     *
     * @return a claims set builder
     */
    public JwtClaimsSetBuilder claims() {
        return new JwtClaimsSetBuilder();
    }

    /**
     * Starts a signed JWT.
     *
     * @param signingHandler the handler that signs
     * @return the builder
     */
    public SignedJwtBuilderImpl jws(final SigningHandler signingHandler) {
        return new SignedJwtBuilderImpl(signingHandler);
    }

    /**
     * Starts an encrypted JWT.
     *
     * @param encryptionKey the recipient's key: a shared secret key, or an RSA public key
     * @return the builder
     */
    public EncryptedJwtBuilder jwe(final DataEncryptionKey encryptionKey) {
        return new EncryptedJwtBuilder(KeyFormatRaw.INSTANCE.export(encryptionKey));
    }

    /**
     * Reconstructs a compact JWT.
     *
     * @param jwtString the compact JWT
     * @param jwtClass the expected class
     * @param <T> the expected class
     * @return the JWT
     * @see JwtReconstruction#reconstructJwt(String, Class)
     */
    public <T extends Jwt> T reconstruct(final String jwtString, final Class<T> jwtClass) {
        return new JwtReconstruction().reconstructJwt(jwtString, jwtClass);
    }
}
