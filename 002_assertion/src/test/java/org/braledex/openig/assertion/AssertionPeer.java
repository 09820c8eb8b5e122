package org.braledex.openig.assertion;

import java.util.Base64;
import java.util.Map;

import javax.crypto.spec.SecretKeySpec;

import org.braledex.json.jose.builders.JwtBuilderFactory;
import org.braledex.json.jose.common.JwtReconstruction;
import org.braledex.json.jose.jwe.EncryptedJwt;
import org.braledex.json.jose.jwe.EncryptionMethod;
import org.braledex.json.jose.jwe.JweAlgorithm;
import org.braledex.json.jose.jwe.SignedThenEncryptedJwt;
import org.braledex.json.jose.jws.JwsAlgorithm;
import org.braledex.json.jose.jws.SignedJwt;
import org.braledex.json.jose.jws.handlers.HmacSigningHandler;
import org.braledex.json.jose.jwt.JwtClaimsSet;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.SecretBuilder;

/**
 * The peer of the identity assertion handlers, for tests and tries: it writes the identity request JWT the
 * gateway reads and reads the assertion JWT the gateway sends back, in both wire formats (002's JWE with a
 * shared AES key; the TechPreview's HS256 JWS going in and signed-then-encrypted JWT coming back).
 *
 * <pre>
 * java -cp ... org.braledex.openig.assertion.AssertionPeer request &lt;base64 key&gt; '&lt;claims JSON&gt;'
 * java -cp ... org.braledex.openig.assertion.AssertionPeer read &lt;base64 key&gt; &lt;jwt&gt;
 * java -cp ... org.braledex.openig.assertion.AssertionPeer tp-request &lt;base64 signing key&gt; '&lt;claims JSON&gt;'
 * java -cp ... org.braledex.openig.assertion.AssertionPeer tp-read &lt;base64 signing key&gt; &lt;base64 key&gt; &lt;jwt&gt;
 * </pre>
 * A claim {@code "exp"} given as a string {@code "+N"} is N seconds from now.
 */
public final class AssertionPeer {

    private static final JwtBuilderFactory JWT = new JwtBuilderFactory();

    private AssertionPeer() {
    }

    /** The identity request JWT of 002: a JWE {@code dir}/{@code A256GCM} of the claims. */
    public static String identityRequest(final byte[] key, final Map<String, Object> claims) throws Exception {
        return JWT.jwe(new SecretBuilder().secretKey(aes(key)).build(Purpose.DATA_ENCRYPTION))
                  .headers().alg(JweAlgorithm.DIRECT).enc(EncryptionMethod.A256GCM).done()
                  .claims(new JwtClaimsSet(claims))
                  .build();
    }

    /** The claims of 002's assertion JWT. */
    public static JwtClaimsSet assertion(final byte[] key, final String jwt) {
        return new JwtReconstruction().reconstructJwt(jwt, EncryptedJwt.class).decrypt(aes(key)).getClaimsSet();
    }

    /** The TechPreview's incoming JWT: an HS256 JWS of the claims. */
    public static String techPreviewRequest(final byte[] signingKey, final Map<String, Object> claims) {
        return JWT.jws(new HmacSigningHandler(signingKey))
                  .headers().alg(JwsAlgorithm.HS256).done()
                  .claims(new JwtClaimsSet(claims))
                  .build();
    }

    /** The claims of the TechPreview's assertion JWT, once decrypted and its HS256 signature checked. */
    public static JwtClaimsSet techPreviewAssertion(final byte[] signingKey, final byte[] key, final String jwt) {
        final SignedJwt signed = ((SignedThenEncryptedJwt) new JwtReconstruction()
                .reconstructJwt(jwt, SignedThenEncryptedJwt.class).decrypt(aes(key))).getSignedJwt();
        if (!signed.verify(new HmacSigningHandler(signingKey))) {
            throw new IllegalStateException("Bad signature");
        }
        return signed.getClaimsSet();
    }

    private static SecretKeySpec aes(final byte[] key) {
        return new SecretKeySpec(key, "AES");
    }

    /** Writes a request JWT or reads an assertion JWT, for tries from the command line. */
    public static void main(final String[] args) throws Exception {
        final Base64.Decoder base64 = Base64.getDecoder();
        switch (args[0]) {
        case "request" -> System.out.println(identityRequest(base64.decode(args[1]), claims(args[2])));
        case "read" -> System.out.println(assertion(base64.decode(args[1]), args[2]).toJsonValue());
        case "tp-request" -> System.out.println(techPreviewRequest(base64.decode(args[1]), claims(args[2])));
        case "tp-read" -> System.out.println(
                techPreviewAssertion(base64.decode(args[1]), base64.decode(args[2]), args[3]).toJsonValue());
        default -> throw new IllegalArgumentException(args[0]);
        }
    }

    private static Map<String, Object> claims(final String json) throws Exception {
        final Map<String, Object> claims = new com.fasterxml.jackson.databind.ObjectMapper().readValue(json, Map.class);
        if (claims.get("exp") instanceof String exp && exp.startsWith("+")) {
            claims.put("exp", System.currentTimeMillis() / 1000 + Long.parseLong(exp.substring(1)));
        }
        return claims;
    }
}
