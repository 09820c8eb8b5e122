package org.braledex.openig.jwt.dirty;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;

/**
 * A view of a collection that tells a {@link DirtyListener} when elements are removed through it (all removals
 * go through its iterator).
 *
 * @param <E> the type of the elements
 */
public class DirtyCollection<E> extends AbstractCollection<E> {

    private final Collection<E> delegate;
    private final DirtyListener listener;

    /**
     * Wraps a collection.
     *
     * @param delegate the collection
     * @param listener the listener told of removals
     */
    public DirtyCollection(final Collection<E> delegate, final DirtyListener listener) {
        this.delegate = delegate;
        this.listener = listener;
    }

    @Override
    public Iterator<E> iterator() {
        final Iterator<E> iterator = delegate.iterator();
        return new Iterator<E>() {
            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public E next() {
                return iterator.next();
            }

            @Override
            public void remove() {
                iterator.remove();
                listener.onElementsRemoved();
            }
        };
    }

    @Override
    public int size() {
        return delegate.size();
    }

    @Override
    public boolean contains(final Object o) {
        return delegate.contains(o);
    }
}
