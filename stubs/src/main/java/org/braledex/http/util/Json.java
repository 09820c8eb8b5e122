// Stand-in for the outside HTTP library: reading, writing and checking JSON values.
package org.braledex.http.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.braledex.json.JsonValue;

import com.fasterxml.jackson.databind.ObjectMapper;

/** Reads and writes JSON as plain Java values (maps, lists, strings, numbers, booleans and nulls). */
public final class Json {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private Json() {
    }

    /**
     * Parses JSON into plain Java values.
     *
     * @param bytes the JSON text, in UTF-8
     * @return the parsed value; null for empty content
     * @throws IOException if the text is not JSON
     */
    public static Object readJson(final byte[] bytes) throws IOException {
        return bytes.length == 0 ? null : MAPPER.readValue(bytes, Object.class);
    }

    /**
     * Writes plain Java values as JSON.
     *
     * @param value the value
     * @return the JSON text, in UTF-8
     * @throws IOException if the value cannot be written as JSON
     */
    public static byte[] writeJson(final Object value) throws IOException {
        return MAPPER.writeValueAsBytes(unwrap(value));
    }

    /** Replaces the JSON values found in the tree by the plain values they wrap. */
    private static Object unwrap(final Object value) {
        if (value instanceof JsonValue) {
            return unwrap(((JsonValue) value).getObject());
        }
        if (value instanceof Map) {
            final Map<Object, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(k, unwrap(v)));
            return map;
        }
        if (value instanceof Collection) {
            final List<Object> list = new ArrayList<>();
            ((Collection<?>) value).forEach(v -> list.add(unwrap(v)));
            return list;
        }
        return value;
    }

    /**
     * Checks that a value holds only JSON-compatible types.
     *
     * @param key the name of the value, for the message
     * @param value the value
     * @throws IllegalArgumentException if the value or one it holds is not JSON-compatible
     */
    public static void checkJsonCompatibility(final String key, final Object value) {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
            return;
        }
        if (value instanceof Map) {
            for (final Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!(entry.getKey() instanceof String)) {
                    throw new IllegalArgumentException("The key of '" + key + "' is not a string: " + entry.getKey());
                }
                checkJsonCompatibility(key + "/" + entry.getKey(), entry.getValue());
            }
        } else if (value instanceof Collection) {
            int index = 0;
            for (final Object element : (Collection<?>) value) {
                checkJsonCompatibility(key + "[" + index++ + "]", element);
            }
        } else {
            throw new IllegalArgumentException("The value of '" + key + "' is not JSON-compatible: "
                    + value.getClass().getName());
        }
    }
}
