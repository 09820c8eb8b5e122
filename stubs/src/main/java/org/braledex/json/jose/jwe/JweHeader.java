// Stand-in for the outside JOSE library: the header of a JWE.
package org.braledex.json.jose.jwe;

import java.util.LinkedHashMap;
import java.util.Map;

import org.braledex.json.jose.jwt.JwtHeader;

/** The protected header of an encrypted JWT. */
public class JweHeader extends JwtHeader {

    /**
     * Wraps the given fields.
     *
     * @param fields the fields
     */
    public JweHeader(final Map<String, Object> fields) {
        super(fields);
    }

    /**
     * Returns the "alg" field.
     *
     * @return the key management algorithm
     */
    public JweAlgorithm getAlgorithm() {
        return JweAlgorithm.parseAlgorithm((String) fields.get("alg"));
    }

    /**
     * Returns the "enc" field.
     *
     * @return the content encryption method
     */
    public EncryptionMethod getEncryptionMethod() {
        return EncryptionMethod.parseMethod((String) fields.get("enc"));
    }

    /**
     * Returns the "zip" field.
     *
     * @return the compression algorithm, NONE when absent
     */
    public CompressionAlgorithm getCompressionAlgorithm() {
        return "DEF".equals(fields.get("zip")) ? CompressionAlgorithm.DEF : CompressionAlgorithm.NONE;
    }

    JweHeader copy() {
        return new JweHeader(new LinkedHashMap<>(fields));
    }
}
