// Stand-in for the outside JOSE library: a JSON web key (RFC 7517) of type RSA, EC or oct.
package org.braledex.json.jose.jwk;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.spec.SecretKeySpec;

import org.braledex.json.JsonValue;
import org.braledex.json.jose.exceptions.JwtRuntimeException;
import org.braledex.json.jose.jwt.JWObject;
import org.braledex.json.jose.utils.Codec;

/** A JSON web key: public RSA and EC keys, and symmetric ("oct") keys. */
public class JWK extends JWObject {

    /** The JOSE curve names and their JDK names. */
    private static final Map<String, String> CURVES = Map.of("P-256", "secp256r1", "P-384", "secp384r1",
                                                             "P-521", "secp521r1");

    private JWK(final Map<String, Object> fields) {
        super(fields);
    }

    /**
     * Parses a JWK.
     *
     * @param json the JSON object
     * @return the JWK
     */
    public static JWK parse(final JsonValue json) {
        return new JWK(new LinkedHashMap<>(json.expect(Map.class).asMap()));
    }

    /**
     * Makes the JWK of a public key (an RSA private CRT key gives its public part).
     *
     * @param key the RSA or EC key
     * @param keyId the "kid"
     * @param use the "use" ("sig" or "enc"), may be null
     * @return the JWK
     * @throws JwtRuntimeException for another kind of key
     */
    public static JWK of(final Key key, final String keyId, final String use) {
        final Map<String, Object> fields = new LinkedHashMap<>();
        if (key instanceof RSAPublicKey || key instanceof RSAPrivateCrtKey) {
            fields.put("kty", "RSA");
            fields.put("n", unsigned(((RSAKey) key).getModulus(), 0));
            fields.put("e", unsigned(key instanceof RSAPublicKey ? ((RSAPublicKey) key).getPublicExponent()
                                             : ((RSAPrivateCrtKey) key).getPublicExponent(), 0));
        } else if (key instanceof ECPublicKey) {
            final ECPublicKey ecKey = (ECPublicKey) key;
            final int size = (ecKey.getParams().getCurve().getField().getFieldSize() + 7) / 8;
            fields.put("kty", "EC");
            fields.put("crv", size == 66 ? "P-521" : "P-" + size * 8);
            fields.put("x", unsigned(ecKey.getW().getAffineX(), size));
            fields.put("y", unsigned(ecKey.getW().getAffineY(), size));
        } else {
            throw new JwtRuntimeException("No public JWK for a " + key.getAlgorithm() + " " + key.getFormat() + " key");
        }
        fields.put("kid", keyId);
        if (use != null) {
            fields.put("use", use);
        }
        return new JWK(fields);
    }

    /**
     * Returns the "kid".
     *
     * @return the key id, or null
     */
    public String getKeyId() {
        return get("kid").asString();
    }

    /**
     * Returns the "use".
     *
     * @return "sig", "enc" or null
     */
    public String getUse() {
        return get("use").asString();
    }

    /**
     * Returns the "kty".
     *
     * @return "RSA", "EC" or "oct"
     */
    public String getKeyType() {
        return get("kty").asString();
    }

    /**
     * Returns the JDK key: the public key of an RSA or EC JWK, the secret key of an oct one.
     *
     * @return the key
     * @throws JwtRuntimeException if the JWK is incomplete or of another type
     */
    public Key toKey() {
        try {
            switch (String.valueOf(getKeyType())) {
            case "RSA":
                return KeyFactory.getInstance("RSA").generatePublic(
                        new RSAPublicKeySpec(number("n"), number("e")));
            case "EC":
                final AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
                parameters.init(new ECGenParameterSpec(CURVES.get(get("crv").asString())));
                return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(
                        new ECPoint(number("x"), number("y")), parameters.getParameterSpec(ECParameterSpec.class)));
            case "oct":
                return new SecretKeySpec(Codec.decode(get("k").required().asString()), "AES");
            default:
                throw new JwtRuntimeException("Unsupported JWK type: " + getKeyType());
            }
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new JwtRuntimeException("Invalid JWK " + getKeyId(), e);
        }
    }

    private BigInteger number(final String field) {
        return new BigInteger(1, Codec.decode(get(field).required().asString()));
    }

    /** Base64url of the unsigned big-endian bytes, left-padded to length (0: no padding). */
    private static String unsigned(final BigInteger value, final int length) {
        byte[] bytes = value.toByteArray();
        if (bytes.length > 1 && bytes[0] == 0) {
            bytes = Arrays.copyOfRange(bytes, 1, bytes.length);
        }
        if (bytes.length < length) {
            final byte[] padded = new byte[length];
            System.arraycopy(bytes, 0, padded, length - bytes.length, bytes.length);
            bytes = padded;
        }
        return Codec.encode(bytes);
    }
}
