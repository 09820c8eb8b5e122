// Stand-in for the outside JOSE library: the protected header of a JWS or JWE.
package org.braledex.json.jose.jwt;

import java.util.Map;

/** The JOSE header: "alg", "kid" and the other fields. */
public abstract class JwtHeader extends JWObject {

    /**
     * Wraps the given fields.
     *
     * @param fields the fields
     */
    protected JwtHeader(final Map<String, Object> fields) {
        super(fields);
    }

    /**
     * Returns the "kid" field.
     *
     * @return the key id, or null
     */
    public String getKeyId() {
        return (String) fields.get("kid");
    }
}
