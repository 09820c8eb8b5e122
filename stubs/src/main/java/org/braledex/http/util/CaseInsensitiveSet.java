// Stand-in for the outside HTTP library: a set of strings that match regardless of case.
package org.braledex.http.util;

import java.util.Collection;
import java.util.TreeSet;

/** A set of strings that match regardless of case; an element keeps the case it was first added with. */
public class CaseInsensitiveSet extends TreeSet<String> {

    private static final long serialVersionUID = 1L;

    /** Creates an empty set. */
    public CaseInsensitiveSet() {
        super(String.CASE_INSENSITIVE_ORDER);
    }

    /**
     * Creates a set holding the given strings.
     *
     * @param strings the strings
     */
    public CaseInsensitiveSet(final Collection<String> strings) {
        this();
        addAll(strings);
    }

    @Override
    public boolean contains(final Object o) {
        return o instanceof String && super.contains(o);
    }

    @Override
    public boolean remove(final Object o) {
        return o instanceof String && super.remove(o);
    }
}
