package org.braledex.openig.alias;

import java.util.Set;

import org.braledex.openig.heap.Heaplet;

/**
 * Resolves the short type names ({@literal "aliases"}) used in heap declarations to classes. Implementations are
 * found with {@link java.util.ServiceLoader}.
 */
public interface ClassAliasResolver {

    /**
     * Returns the class of the given alias: a heap object class (whose heaplet is found with
     * {@link org.braledex.openig.heap.Heaplets#findHeapletClass(Class)}) or a heaplet class.
     *
     * @param alias the type name of a heap declaration
     * @return the class, or {@code null} if this resolver does not know the alias
     */
    Class<?> resolve(String alias);

    /**
     * Returns the heaplet classes of every alias this resolver knows.
     *
     * @return the heaplet classes of every alias this resolver knows
     */
    Set<Class<? extends Heaplet>> supportedTypes();
}
