package org.braledex.openig.heap;

import java.util.Optional;

/**
 * Finds the {@link Heaplet} class of a heap object class.
 */
public final class Heaplets {

    private static final String HEAPLET_SUFFIX = "Heaplet";

    private Heaplets() {
    }

    /**
     * Returns the heaplet class of the given class: the class itself if it is a {@link Heaplet}, else its
     * nested class named {@code Heaplet}, else a class named {@code <Name>Heaplet} in the same package.
     *
     * @param type the class of a heap object, or a heaplet class
     * @return the heaplet class, or empty if none is found
     */
    public static Optional<Class<? extends Heaplet>> findHeapletClass(final Class<?> type) {
        if (Heaplet.class.isAssignableFrom(type)) {
            return Optional.of(type.asSubclass(Heaplet.class));
        }
        for (final Class<?> nested : type.getDeclaredClasses()) {
            if (nested.getSimpleName().equals(HEAPLET_SUFFIX) && Heaplet.class.isAssignableFrom(nested)) {
                return Optional.of(nested.asSubclass(Heaplet.class));
            }
        }
        try {
            final Class<?> sibling = Class.forName(type.getName() + HEAPLET_SUFFIX, false, type.getClassLoader());
            if (Heaplet.class.isAssignableFrom(sibling)) {
                return Optional.of(sibling.asSubclass(Heaplet.class));
            }
        } catch (ClassNotFoundException e) {
            // No sibling heaplet
        }
        return Optional.empty();
    }
}
