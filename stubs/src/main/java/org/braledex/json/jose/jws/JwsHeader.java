// Stand-in for the outside JOSE library: the header of a JWS.
package org.braledex.json.jose.jws;

import java.util.LinkedHashMap;
import java.util.Map;

import org.braledex.json.jose.jwt.JwtHeader;

/** The header of a signed JWT. */
public class JwsHeader extends JwtHeader {

    /**
     * Wraps the given fields.
     *
     * @param fields the fields
     */
    public JwsHeader(final Map<String, Object> fields) {
        super(fields);
    }

    /**
     * Returns the "alg" field.
     *
     * @return the algorithm
     */
    public JwsAlgorithm getAlgorithm() {
        return JwsAlgorithm.parseAlgorithm((String) fields.get("alg"));
    }

    JwsHeader copy() {
        return new JwsHeader(new LinkedHashMap<>(fields));
    }
}
