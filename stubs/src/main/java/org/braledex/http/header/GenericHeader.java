// Stand-in for the outside HTTP library: a header with any name and plain string values.
package org.braledex.http.header;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.braledex.http.protocol.Header;

/** A header with any name and plain string values. */
public class GenericHeader extends Header {

    private final String name;
    private final List<String> values;

    /**
     * Creates a header with one value.
     *
     * @param name the name
     * @param value the value
     */
    public GenericHeader(final String name, final String value) {
        this(name, List.of(value));
    }

    /**
     * Creates a header with several values.
     *
     * @param name the name
     * @param values the values
     */
    public GenericHeader(final String name, final Collection<String> values) {
        this.name = name;
        this.values = Collections.unmodifiableList(new ArrayList<>(values));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<String> getValues() {
        return values;
    }
}
