// Stand-in for the outside HTTP library: a header of a message, with its values.
package org.braledex.http.protocol;

import java.util.List;

/** A header of a message: a name and a list of values. */
public abstract class Header {

    /**
     * Returns the name of the header.
     *
     * @return the name
     */
    public abstract String getName();

    /**
     * Returns the values of the header, each as it goes on the wire.
     *
     * @return the values, may be empty
     */
    public abstract List<String> getValues();

    /**
     * Returns the first value of the header.
     *
     * @return the first value, or null if there is none
     */
    public String getFirstValue() {
        final List<String> values = getValues();
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof Header && getName().equalsIgnoreCase(((Header) o).getName())
                && getValues().equals(((Header) o).getValues());
    }

    @Override
    public int hashCode() {
        return getName().toLowerCase().hashCode() * 31 + getValues().hashCode();
    }

    @Override
    public String toString() {
        return getName() + ": " + String.join(", ", getValues());
    }
}
