package org.braledex.openig.heap;

import org.braledex.json.JsonValue;

/**
 * Creates and manages the life cycle of one heap object: the heap calls {@link #create(Name, JsonValue, Heap)},
 * then {@link #start()}, and {@link #destroy()} when the heap is destroyed. A heaplet has a public no-argument
 * constructor, and one instance serves one heap object.
 */
public interface Heaplet {

    /**
     * Creates the heap object from its configuration.
     *
     * @param name the name of the heap object
     * @param config the configuration of the heap object (its {@code config} node)
     * @param heap the heap where the object lives, to resolve the objects it refers to
     * @return the heap object
     * @throws HeapException if the object cannot be created
     */
    Object create(Name name, JsonValue config, Heap heap) throws HeapException;

    /**
     * Starts the heap object, once it has been created.
     *
     * @throws HeapException if the object cannot be started
     */
    default void start() throws HeapException {
    }

    /**
     * Releases the resources of the heap object, when its heap is destroyed.
     */
    void destroy();
}
