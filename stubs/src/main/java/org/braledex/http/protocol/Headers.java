// Stand-in for the outside HTTP library: the headers of a message.
package org.braledex.http.protocol;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.braledex.http.header.GenericHeader;
import org.braledex.http.header.HeaderUtil;
import org.braledex.http.header.MalformedHeaderException;
import org.braledex.http.util.CaseInsensitiveMap;
import org.braledex.util.MapDecorator;

/**
 * The headers of a message, by name regardless of case. Each value of this map is a {@link Header}; typed
 * headers are parsed from the raw values when asked for by class.
 */
public final class Headers extends MapDecorator<String, Object> {

    /** Creates empty headers. */
    public Headers() {
        super(new CaseInsensitiveMap<>());
    }

    /**
     * Creates a copy of the headers.
     *
     * @param headers the headers to copy
     */
    public Headers(final Headers headers) {
        this();
        map.putAll(headers.map);
    }

    /**
     * Returns the header of that name.
     *
     * @param name the name
     * @return the header, or null
     */
    @Override
    public Header get(final Object name) {
        return (Header) map.get(name);
    }

    /**
     * Returns the typed header, parsed from the raw values of its name.
     *
     * @param type the class of the typed header
     * @param <H> the type of the typed header
     * @return the typed header, or null if the message has no header of its name
     * @throws MalformedHeaderException if the values cannot be parsed
     */
    public <H extends Header> H get(final Class<H> type) throws MalformedHeaderException {
        final Header header = get(HeaderUtil.nameOf(type));
        if (header == null || type.isInstance(header)) {
            return type.cast(header);
        }
        return HeaderUtil.parse(type, header.getValues());
    }

    /**
     * Returns the first value of the header of that name.
     *
     * @param name the name
     * @return the first value, or null
     */
    public String getFirst(final String name) {
        final Header header = get(name);
        return header == null ? null : header.getFirstValue();
    }

    /**
     * Returns the first value of the header named as the typed header.
     *
     * @param type the class of the typed header
     * @return the first value, or null
     */
    public String getFirst(final Class<? extends Header> type) {
        return getFirst(HeaderUtil.nameOf(type));
    }

    /**
     * Returns all the values of the header of that name.
     *
     * @param name the name
     * @return the values, empty if there is no such header
     */
    public List<String> getAll(final String name) {
        final Header header = get(name);
        return header == null ? List.of() : header.getValues();
    }

    /**
     * Sets the header of that name, replacing the one it had. The value may be a {@link Header}, a string, a
     * collection of values or null (which removes the header).
     *
     * @param name the name
     * @param value the value
     * @return the header it replaces, or null
     */
    @Override
    public Header put(final String name, final Object value) {
        if (value == null) {
            return remove(name);
        }
        final Header header = value instanceof Header && ((Header) value).getName().equalsIgnoreCase(name)
                ? (Header) value
                : new GenericHeader(name, toValues(value));
        return (Header) map.put(name, header);
    }

    /**
     * Sets the header, replacing the one of its name.
     *
     * @param header the header
     * @return the header it replaces, or null
     */
    public Header put(final Header header) {
        return put(header.getName(), header);
    }

    @Override
    public void putAll(final Map<? extends String, ?> headers) {
        headers.forEach(this::put);
    }

    /**
     * Adds values to the header of that name. The value may be a {@link Header}, a string or a collection of
     * values.
     *
     * @param name the name
     * @param value the values to add
     */
    public void add(final String name, final Object value) {
        final Header existing = get(name);
        if (existing == null) {
            put(name, value);
        } else {
            final List<String> values = new ArrayList<>(existing.getValues());
            values.addAll(toValues(value));
            map.put(name, new GenericHeader(existing.getName(), values));
        }
    }

    /**
     * Adds the values of a header to the header of its name.
     *
     * @param header the header
     */
    public void add(final Header header) {
        add(header.getName(), header);
    }

    /**
     * Adds the values of each header to the header of its name.
     *
     * @param headers the headers, names to values
     */
    public void addAll(final Map<? extends String, ?> headers) {
        headers.forEach(this::add);
    }

    @Override
    public Header remove(final Object name) {
        return (Header) map.remove(name);
    }

    /**
     * Returns the headers as a read-only map of names to headers.
     *
     * @return the headers
     */
    public Map<String, Header> asMapOfHeaders() {
        final Map<String, Header> headers = new LinkedHashMap<>();
        map.forEach((name, header) -> headers.put(name, (Header) header));
        return Collections.unmodifiableMap(headers);
    }

    @Override
    public Set<String> keySet() {
        return map.keySet();
    }

    private static List<String> toValues(final Object value) {
        if (value instanceof Header) {
            return ((Header) value).getValues();
        }
        if (value instanceof Collection) {
            final List<String> values = new ArrayList<>();
            ((Collection<?>) value).forEach(v -> values.add(String.valueOf(v)));
            return values;
        }
        return List.of(String.valueOf(value));
    }

    @Override
    public String toString() {
        return map.values().toString();
    }
}
