// Stand-in for the outside JOSE library: a JSON object of a JWT (its header or its claims set).
package org.braledex.json.jose.jwt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.braledex.json.JsonValue;
import org.braledex.json.jose.utils.Codec;

/** A JSON object held as a map, in insertion order. */
public class JWObject {

    /** The fields, in insertion order. */
    protected final Map<String, Object> fields;

    /**
     * Wraps the given fields (not copied).
     *
     * @param fields the fields
     */
    protected JWObject(final Map<String, Object> fields) {
        this.fields = fields;
    }

    /** Creates an empty object. */
    protected JWObject() {
        this(new LinkedHashMap<>());
    }

    /**
     * Returns a field as a JSON value (wrapping null when absent).
     *
     * @param key the field name
     * @return the value
     */
    public JsonValue get(final String key) {
        return toJsonValue().get(key);
    }

    /**
     * Sets a field; a null value removes it.
     *
     * @param key the field name
     * @param value the value
     */
    public void put(final String key, final Object value) {
        if (value == null) {
            fields.remove(key);
        } else {
            fields.put(key, value instanceof JsonValue ? ((JsonValue) value).getObject() : value);
        }
    }

    /**
     * Returns the names of the fields.
     *
     * @return the names
     */
    public Set<String> keys() {
        return fields.keySet();
    }

    /**
     * Returns the fields as a JSON value backed by this object.
     *
     * @return the JSON value
     */
    public JsonValue toJsonValue() {
        return new JsonValue(fields);
    }

    /**
     * Returns the base64url encoding of the JSON text.
     *
     * @return the encoded object
     */
    public String build() {
        return Codec.encode(Codec.toJson(fields));
    }

    @Override
    public String toString() {
        return toJsonValue().toString();
    }
}
