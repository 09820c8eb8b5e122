// Stand-in for the outside JSON library: a node of a JSON tree, wrapping plain maps, lists and values.
package org.braledex.json;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.braledex.util.Function;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * A node of a JSON tree: it wraps a plain object ({@link Map}, {@link List}, {@link String}, {@link Number},
 * {@link Boolean} or {@code null}) and knows its {@link JsonPointer} from the root. JsonValues given as the
 * content of a node, at any depth, are unwrapped to their objects.
 */
public class JsonValue implements Iterable<JsonValue> {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private Object object;
    private final JsonPointer pointer;

    /**
     * Wraps an object as a root node; a {@link JsonValue} is unwrapped and keeps its pointer.
     *
     * @param object the object
     */
    public JsonValue(final Object object) {
        this(object, object instanceof JsonValue ? ((JsonValue) object).getPointer() : new JsonPointer());
    }

    /**
     * Wraps an object as the node at a pointer.
     *
     * @param object the object
     * @param pointer the pointer of the node
     */
    public JsonValue(final Object object, final JsonPointer pointer) {
        this.object = unwrap(object);
        this.pointer = pointer == null ? new JsonPointer() : pointer;
    }

    /** Makes a child node: the tree below it is already unwrapped, only a JsonValue put there later is not. */
    private static JsonValue child(final Object value, final JsonPointer pointer) {
        JsonValue child = new JsonValue(null, pointer);
        child.object = value instanceof JsonValue ? ((JsonValue) value).object : value;
        return child;
    }

    /**
     * Wraps an object; a {@link JsonValue} is returned as is.
     *
     * @param object the object
     * @return the node
     */
    public static JsonValue json(final Object object) {
        return object instanceof JsonValue ? (JsonValue) object : new JsonValue(object);
    }

    /**
     * Returns a new mutable map holding the given fields in order; {@code null} fields are skipped.
     *
     * @param fields the fields, as made by {@link #field(String, Object)}
     * @return the map
     */
    @SafeVarargs
    public static Map<String, Object> object(final Map.Entry<String, ?>... fields) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, ?> field : fields) {
            if (field != null) {
                map.put(field.getKey(), unwrap(field.getValue()));
            }
        }
        return map;
    }

    /**
     * Returns a new empty mutable map.
     *
     * @param capacity the expected number of fields
     * @return the map
     */
    public static Map<String, Object> object(final int capacity) {
        return new LinkedHashMap<>(Math.max(16, capacity * 4 / 3 + 1));
    }

    /**
     * Returns a new mutable list holding the given values.
     *
     * @param values the values
     * @return the list
     */
    public static List<Object> array(final Object... values) {
        List<Object> list = new ArrayList<>(values.length);
        for (Object value : values) {
            list.add(unwrap(value));
        }
        return list;
    }

    /**
     * Returns a field for {@link #object(Map.Entry[])}.
     *
     * @param key the key
     * @param value the value
     * @return the field
     */
    public static Map.Entry<String, Object> field(final String key, final Object value) {
        return new AbstractMap.SimpleEntry<>(key, value);
    }

    /**
     * Returns a field for {@link #object(Map.Entry[])}, or {@code null} (which it skips) if the value is null.
     *
     * @param key the key
     * @param value the value
     * @return the field, or {@code null}
     */
    public static Map.Entry<String, Object> fieldIfNotNull(final String key, final Object value) {
        return value == null ? null : field(key, value);
    }

    /**
     * Returns the wrapped object.
     *
     * @return the object
     */
    public Object getObject() {
        return object;
    }

    /**
     * Replaces the wrapped object; a {@link JsonValue} is unwrapped.
     *
     * @param object the object
     */
    public void setObject(final Object object) {
        this.object = unwrap(object);
    }

    /**
     * Returns the pointer of this node.
     *
     * @return the pointer
     */
    public JsonPointer getPointer() {
        return pointer;
    }

    // ---- navigation

    /**
     * Returns a child of a map (or, for a numeric key, of a list); a null node if there is none.
     *
     * @param key the key
     * @return the child node
     */
    public JsonValue get(final String key) {
        if (object instanceof List) {
            try {
                return get(Integer.parseInt(key));
            } catch (NumberFormatException e) {
                return child(null, pointer.child(key));
            }
        }
        Object value = object instanceof Map ? ((Map<?, ?>) object).get(key) : null;
        return child(value, pointer.child(key));
    }

    /**
     * Returns an element of a list; a null node if there is none.
     *
     * @param index the index
     * @return the child node
     */
    public JsonValue get(final int index) {
        Object value = null;
        if (object instanceof List && index >= 0 && index < ((List<?>) object).size()) {
            value = ((List<?>) object).get(index);
        }
        return child(value, pointer.child(index));
    }

    /**
     * Returns the node at a pointer relative to this node; a null node if there is none.
     *
     * @param relative the pointer
     * @return the node
     */
    public JsonValue get(final JsonPointer relative) {
        JsonValue node = this;
        for (String token : relative) {
            node = node.get(token);
        }
        return node;
    }

    /**
     * Tells whether this map has the key.
     *
     * @param key the key
     * @return whether the key is defined
     */
    public boolean isDefined(final String key) {
        return object instanceof Map && ((Map<?, ?>) object).containsKey(key);
    }

    /**
     * Returns the keys of this map (a copy), or an empty set if this is not a map.
     *
     * @return the keys
     */
    public Set<String> keys() {
        if (object instanceof Map) {
            Set<String> keys = new LinkedHashSet<>();
            for (Object key : ((Map<?, ?>) object).keySet()) {
                keys.add(String.valueOf(key));
            }
            return keys;
        }
        return Collections.emptySet();
    }

    /**
     * Returns the number of fields of a map or elements of a list, else 0.
     *
     * @return the size
     */
    public int size() {
        if (object instanceof Map) {
            return ((Map<?, ?>) object).size();
        }
        return object instanceof Collection ? ((Collection<?>) object).size() : 0;
    }

    /** Iterates over the children of a map or list (none for other nodes). */
    @Override
    public Iterator<JsonValue> iterator() {
        List<JsonValue> children = new ArrayList<>();
        if (object instanceof Map) {
            for (String key : keys()) {
                children.add(get(key));
            }
        } else if (object instanceof Collection) {
            int index = 0;
            for (Object value : (Collection<?>) object) {
                children.add(child(value, pointer.child(index++)));
            }
        }
        return children.iterator();
    }

    /**
     * Streams the children of a map or list.
     *
     * @return the children
     */
    public Stream<JsonValue> stream() {
        return StreamSupport.stream(Spliterators.spliterator(iterator(), size(), 0), false);
    }

    // ---- changes

    /**
     * Sets a field of this map; the value is unwrapped.
     *
     * @param key the key
     * @param value the value
     * @return this node
     * @throws JsonValueException if this is not a map
     */
    @SuppressWarnings("unchecked")
    public JsonValue put(final String key, final Object value) {
        ((Map<String, Object>) expect(Map.class).required().object).put(key, unwrap(value));
        return this;
    }

    /**
     * Sets a field of this map as {@link #put} does, unless the value is {@code null}.
     *
     * @param key the key
     * @param value the value, or {@code null} to leave the map unchanged
     * @return this node
     * @throws JsonValueException if this is not a map
     */
    public JsonValue putIfNotNull(final String key, final Object value) {
        return value == null ? this : put(key, value);
    }

    /**
     * Appends to this list; the value is unwrapped.
     *
     * @param value the value
     * @return this node
     * @throws JsonValueException if this is not a list
     */
    @SuppressWarnings("unchecked")
    public JsonValue add(final Object value) {
        ((List<Object>) expect(List.class).required().object).add(unwrap(value));
        return this;
    }

    /**
     * Returns a deep copy: maps and lists are copied, other values shared.
     *
     * @return the copy, at the same pointer
     */
    public JsonValue copy() {
        return child(deepCopy(object), pointer);
    }

    // ---- checks and conversions

    /**
     * Returns this node if it is not null, else a node at the same pointer with the given value.
     *
     * @param value the default value
     * @return this node or the default one
     */
    public JsonValue defaultTo(final Object value) {
        return object != null ? this : new JsonValue(value, pointer);
    }

    /**
     * Checks that this node is not null.
     *
     * @return this node
     * @throws JsonValueException if it is null
     */
    public JsonValue required() {
        if (object == null) {
            throw new JsonValueException(this, "Expecting a value");
        }
        return this;
    }

    /**
     * Checks that this node is null or of the given type.
     *
     * @param type the type
     * @return this node
     * @throws JsonValueException if it is of another type
     */
    public JsonValue expect(final Class<?> type) {
        if (object != null && !type.isInstance(object)) {
            throw new JsonValueException(this, "Expecting a " + type.getName() + ", not a "
                    + object.getClass().getName());
        }
        return this;
    }

    /**
     * Applies a function to this node.
     *
     * @param function the function
     * @param <V> the result type
     * @param <E> the exception the function may throw
     * @return the function's result
     * @throws E if the function fails
     */
    public <V, E extends Exception> V as(final Function<JsonValue, V, E> function) throws E {
        return function.apply(this);
    }

    /** @return whether the value is null */
    public boolean isNull() {
        return object == null;
    }

    /** @return whether the value is not null */
    public boolean isNotNull() {
        return object != null;
    }

    /** @return whether the value is a map */
    public boolean isMap() {
        return object instanceof Map;
    }

    /** @return whether the value is a list */
    public boolean isList() {
        return object instanceof List;
    }

    /** @return whether the value is a collection */
    public boolean isCollection() {
        return object instanceof Collection;
    }

    /** @return whether the value is a string */
    public boolean isString() {
        return object instanceof String;
    }

    /** @return whether the value is a boolean */
    public boolean isBoolean() {
        return object instanceof Boolean;
    }

    /**
     * @return the string, or {@code null}
     * @throws JsonValueException if the value is not a string
     */
    public String asString() {
        return (String) expect(String.class).object;
    }

    /**
     * @return the boolean, or {@code null}
     * @throws JsonValueException if the value is not a boolean
     */
    public Boolean asBoolean() {
        return (Boolean) expect(Boolean.class).object;
    }

    /**
     * @return the number, or {@code null}
     * @throws JsonValueException if the value is not a number
     */
    public Number asNumber() {
        return (Number) expect(Number.class).object;
    }

    /**
     * @return the number as an integer, or {@code null}
     * @throws JsonValueException if the value is not a number
     */
    public Integer asInteger() {
        Number number = asNumber();
        return number == null ? null : number.intValue();
    }

    /**
     * @return the number as a long, or {@code null}
     * @throws JsonValueException if the value is not a number
     */
    public Long asLong() {
        Number number = asNumber();
        return number == null ? null : number.longValue();
    }

    /**
     * @return the number as a double, or {@code null}
     * @throws JsonValueException if the value is not a number
     */
    public Double asDouble() {
        Number number = asNumber();
        return number == null ? null : number.doubleValue();
    }

    /**
     * Returns the wrapped map itself (changes to it change this node), or {@code null}.
     *
     * @return the map
     * @throws JsonValueException if the value is not a map
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> asMap() {
        return (Map<String, Object>) expect(Map.class).object;
    }

    /**
     * Returns the wrapped map, after checking the type of every value (nulls allowed), or {@code null}.
     *
     * @param type the type of the values
     * @param <V> the type of the values
     * @return the map
     * @throws JsonValueException if the value is not such a map
     */
    @SuppressWarnings("unchecked")
    public <V> Map<String, V> asMap(final Class<V> type) {
        for (JsonValue child : expect(Map.class)) {
            child.expect(type);
        }
        return (Map<String, V>) object;
    }

    /**
     * Returns the wrapped list itself, or {@code null}.
     *
     * @return the list
     * @throws JsonValueException if the value is not a list
     */
    @SuppressWarnings("unchecked")
    public List<Object> asList() {
        return (List<Object>) expect(List.class).object;
    }

    /**
     * Returns the wrapped list, after checking the type of every element (nulls allowed), or {@code null}.
     *
     * @param type the type of the elements
     * @param <E> the type of the elements
     * @return the list
     * @throws JsonValueException if the value is not such a list
     */
    @SuppressWarnings("unchecked")
    public <E> List<E> asList(final Class<E> type) {
        for (JsonValue child : expect(List.class)) {
            child.expect(type);
        }
        return (List<E>) object;
    }

    // ---- object methods

    /** Compares the wrapped objects. */
    @Override
    public boolean equals(final Object o) {
        return o instanceof JsonValue && Objects.equals(object, ((JsonValue) o).object);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(object);
    }

    /** Returns the value as JSON text. */
    @Override
    public String toString() {
        try {
            return MAPPER.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            return String.valueOf(object);
        }
    }

    // ---- helpers

    /** Unwraps JsonValues, also inside maps and lists, copying a container only where one is found. */
    private static Object unwrap(final Object value) {
        if (value instanceof JsonValue) {
            return ((JsonValue) value).object;
        }
        if (value instanceof Map && holdsJsonValue(((Map<?, ?>) value).values())) {
            Map<Object, Object> copy = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> copy.put(k, unwrap(v)));
            return copy;
        }
        if (value instanceof Collection && holdsJsonValue((Collection<?>) value)) {
            List<Object> copy = new ArrayList<>();
            ((Collection<?>) value).forEach(v -> copy.add(unwrap(v)));
            return copy;
        }
        return value;
    }

    private static boolean holdsJsonValue(final Collection<?> values) {
        for (Object value : values) {
            if (value instanceof JsonValue
                    || value instanceof Map && holdsJsonValue(((Map<?, ?>) value).values())
                    || value instanceof Collection && holdsJsonValue((Collection<?>) value)) {
                return true;
            }
        }
        return false;
    }

    private static Object deepCopy(final Object value) {
        if (value instanceof JsonValue) {
            return deepCopy(((JsonValue) value).object);
        }
        if (value instanceof Map) {
            Map<Object, Object> copy = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> copy.put(k, deepCopy(v)));
            return copy;
        }
        if (value instanceof Collection) {
            Collection<Object> copy = value instanceof Set ? new LinkedHashSet<>() : new ArrayList<>();
            ((Collection<?>) value).forEach(v -> copy.add(deepCopy(v)));
            return copy;
        }
        return value;
    }
}
