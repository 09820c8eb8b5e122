// Stand-in for the outside JOSE library: parses compact JWTs back into JWT objects.
package org.braledex.json.jose.common;

import static java.nio.charset.StandardCharsets.US_ASCII;

import java.util.Map;

import org.braledex.json.jose.exceptions.JwtReconstructionException;
import org.braledex.json.jose.jwe.EncryptedJwt;
import org.braledex.json.jose.jwe.JweHeader;
import org.braledex.json.jose.jwe.SignedThenEncryptedJwt;
import org.braledex.json.jose.jws.EncryptedThenSignedJwt;
import org.braledex.json.jose.jws.JwsHeader;
import org.braledex.json.jose.jws.SignedJwt;
import org.braledex.json.jose.jwt.Jwt;
import org.braledex.json.jose.jwt.JwtClaimsSet;
import org.braledex.json.jose.utils.Codec;

/**
 * Reconstructs a compact JWT: three parts make a {@link SignedJwt} (an {@link EncryptedThenSignedJwt} when its
 * "cty" is "JWT"), five parts an {@link EncryptedJwt} (a {@link SignedThenEncryptedJwt} when its "cty" is "JWT").
 */
public class JwtReconstruction {

    /**
     * Reconstructs a JWT.
     *
     * @param jwtString the compact JWT
     * @param jwtClass the expected class, e.g. {@code Jwt.class} for any
     * @param <T> the expected class
     * @return the JWT
     * @throws JwtReconstructionException if the string is no JWT or no JWT of the expected class
     */
    public <T extends Jwt> T reconstructJwt(final String jwtString, final Class<T> jwtClass) {
        final Jwt jwt;
        try {
            final String[] parts = jwtString.split("\\.", -1);
            final Map<String, Object> fields = Codec.fromJson(Codec.decode(parts[0]));
            final boolean nested = "JWT".equalsIgnoreCase((String) fields.get("cty"));
            if (parts.length == 3) {
                final JwsHeader header = new JwsHeader(fields);
                header.getAlgorithm();
                final String signingInput = parts[0] + "." + parts[1];
                final byte[] payload = Codec.decode(parts[1]);
                final byte[] signature = Codec.decode(parts[2]);
                jwt = nested
                        ? new EncryptedThenSignedJwt(header, reconstructJwt(new String(payload, US_ASCII),
                                                                            EncryptedJwt.class),
                                                     signingInput, signature)
                        : new SignedJwt(header, new JwtClaimsSet(Codec.fromJson(payload)), signingInput, signature);
            } else if (parts.length == 5) {
                final JweHeader header = new JweHeader(fields);
                header.getAlgorithm();
                header.getEncryptionMethod();
                jwt = nested ? new SignedThenEncryptedJwt(header, parts) : new EncryptedJwt(header, parts);
            } else {
                throw new JwtReconstructionException("Not a compact JWS or JWE");
            }
        } catch (JwtReconstructionException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new JwtReconstructionException("Invalid JWT: " + e.getMessage(), e);
        }
        if (!jwtClass.isInstance(jwt)) {
            throw new JwtReconstructionException("The JWT is a " + jwt.getClass().getSimpleName() + ", not a "
                                                         + jwtClass.getSimpleName());
        }
        return jwtClass.cast(jwt);
    }
}
