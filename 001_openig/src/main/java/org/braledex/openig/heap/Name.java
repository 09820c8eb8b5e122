package org.braledex.openig.heap;

import static java.util.Objects.requireNonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The dot-separated name of a heap or of a heap object, e.g. {@code gateway.routes.my-route.ClientHandler}.
 * A nameless object declared inline gets a name holding its type and an instance number, e.g.
 * {@code gateway.{StaticResponseHandler}#2}.
 */
public final class Name {

    private final List<String> parts;

    private Name(final List<String> parts) {
        this.parts = Collections.unmodifiableList(parts);
    }

    /**
     * Builds a name from its parts, the outermost first.
     *
     * @param parts the parts of the name (at least one)
     * @return the name
     */
    public static Name of(final String... parts) {
        if (parts.length == 0) {
            throw new IllegalArgumentException("A name has at least one part");
        }
        for (final String part : parts) {
            requireNonNull(part);
        }
        return new Name(new ArrayList<>(Arrays.asList(parts)));
    }

    /**
     * Builds a name whose single part is the simple name of the given class.
     *
     * @param type the class
     * @return the name
     */
    public static Name of(final Class<?> type) {
        return of(type.getSimpleName());
    }

    /**
     * Returns the name of an object living in the scope of this name.
     *
     * @param leaf the last part of the new name
     * @return the child name
     */
    public Name child(final String leaf) {
        final List<String> child = new ArrayList<>(parts);
        child.add(requireNonNull(leaf));
        return new Name(child);
    }

    /**
     * Returns the name of an inline object of the given type, e.g. {@code {StaticResponseHandler}#2}, in the
     * scope of this name.
     *
     * @param type the declared type of the inline object
     * @param instance the instance number of the inline object
     * @return the child name
     */
    public Name inline(final String type, final int instance) {
        return child("{" + type + "}#" + instance);
    }

    /**
     * Returns the enclosing name, or {@code null} if this name has a single part.
     *
     * @return the enclosing name, or {@code null}
     */
    public Name getParent() {
        return parts.size() == 1 ? null : new Name(parts.subList(0, parts.size() - 1));
    }

    /**
     * Returns the last part of this name.
     *
     * @return the last part of this name
     */
    public String getLeaf() {
        return parts.get(parts.size() - 1);
    }

    @Override
    public boolean equals(final Object o) {
        return this == o || (o instanceof Name && parts.equals(((Name) o).parts));
    }

    @Override
    public int hashCode() {
        return parts.hashCode();
    }

    @Override
    public String toString() {
        return String.join(".", parts);
    }
}
