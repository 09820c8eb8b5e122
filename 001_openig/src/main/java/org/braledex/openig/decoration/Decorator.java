package org.braledex.openig.decoration;

import org.braledex.json.JsonValue;
import org.braledex.openig.heap.Heap;
import org.braledex.openig.heap.HeapException;
import org.braledex.openig.heap.Name;

/**
 * A heap object that decorates other heap objects: a declaration's top-level attribute naming a decorator, such
 * as {@code "capture": "all"}, makes the heap pass the created object, with the attribute's value, to the
 * decorator.
 */
public interface Decorator {

    /**
     * Tells whether this decorator can decorate objects of the given class.
     *
     * @param type the class of the object to decorate
     * @return whether this decorator can decorate objects of that class
     */
    boolean accepts(Class<?> type);

    /**
     * Decorates a heap object.
     *
     * @param delegate the object to decorate
     * @param decoratorConfig the value of the decoration attribute
     * @param heap the heap of the decorated object
     * @param name the name of the decorated object
     * @return the decorated object, or the delegate itself if the configuration disables the decoration
     * @throws HeapException if the decoration cannot be configured
     */
    Object decorate(Object delegate, JsonValue decoratorConfig, Heap heap, Name name) throws HeapException;
}
