// Stand-in for the outside JOSE library: a JWK set ({"keys": [...]}).
package org.braledex.json.jose.jwk;

import static java.util.stream.Collectors.toList;

import java.util.List;
import java.util.Map;

import org.braledex.json.JsonValue;

/** A set of JSON web keys. */
public class JWKSet {

    private final List<JWK> jwks;

    /**
     * Creates a set.
     *
     * @param jwks the keys
     */
    public JWKSet(final List<JWK> jwks) {
        this.jwks = List.copyOf(jwks);
    }

    /**
     * Parses a JWK set.
     *
     * @param json the JSON object with its "keys" array
     * @return the set
     */
    public static JWKSet parse(final JsonValue json) {
        return new JWKSet(json.get("keys").required().expect(List.class).stream().map(JWK::parse).collect(toList()));
    }

    /**
     * Returns the keys.
     *
     * @return the keys
     */
    public List<JWK> getJWKsAsList() {
        return jwks;
    }

    /**
     * Returns the JSON form.
     *
     * @return {"keys": [...]}
     */
    public JsonValue toJsonValue() {
        return new JsonValue(Map.of("keys", jwks.stream().map(jwk -> jwk.toJsonValue().getObject()).collect(toList())));
    }
}
