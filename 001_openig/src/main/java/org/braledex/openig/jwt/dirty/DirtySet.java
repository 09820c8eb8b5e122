package org.braledex.openig.jwt.dirty;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A view of a set that tells a {@link DirtyListener} when elements are removed through it.
 *
 * @param <E> the type of the elements
 */
public class DirtySet<E> extends AbstractSet<E> {

    private final DirtyCollection<E> elements;

    /**
     * Wraps a set.
     *
     * @param delegate the set
     * @param listener the listener told of removals
     */
    public DirtySet(final Set<E> delegate, final DirtyListener listener) {
        this.elements = new DirtyCollection<>(delegate, listener);
    }

    @Override
    public Iterator<E> iterator() {
        return elements.iterator();
    }

    @Override
    public int size() {
        return elements.size();
    }

    @Override
    public boolean contains(final Object o) {
        return elements.contains(o);
    }
}
