package org.braledex.openig.heap;

import org.braledex.json.JsonValue;
import org.braledex.openig.el.Bindings;
import org.braledex.openig.util.StartupMetrics;

/**
 * Mechanism for managing the application's heap objects.
 * <p>
 * A {@link Heap} instance allows for arbitrary objects --here named {@literal "heap objects"} -- to be
 * declared {@code java.util.Map} style (name->definition), and then resolved in order to use them from
 * within an application. These heap objects can hold references to each-other, thus creating an interconnected
 * set of objects that an application filter, handler, or even servlet can use.
 * </p>
 * <p>
 * A {@literal "name"} is a label that uniquely identifies a heap object within a given {@link Heap} object. It
 * may obey a dot-separated convention, which is typically used to easily find the <em>type</em> and created
 * instance number of a nameless object created inline. A <em>name</em> is used to refer to a heap object from
 * within a configuration, in a scope that is local to the {@link Heap} that creates it.
 * </p>
 * <p>
 * The behavior of the {@link Heap} is driven by {@link Heaplet#create()}
 * implementations that enable it to build arbitrary objects corresponding to a given schema, and to
 * {@link Heaplet#destroy()} them.
 * </p>
 * <p>
 * A json {@link #get(String, Class)} resolution is typically performed by the calling entity --filter,
 * handler, servlet, etc.-- only on startup -- however nothing prevents calls later on. Heap resolution is only
 * performed on heap object declarations -- never on arbitrary json configuration values -- in order to build
 * the object hierarchy rooted by that heap object.
 * </p>
 */
public interface Heap {

    /**
     * Returns the name of this heap object.
     *
     * @return the name of this heap object.
     */
    Name getName();

    /**
     * Resolves a heap object reference.
     * <p>
     * Retrieves the JSON configuration of the object if none has been allocated yet. Then create the object,
     * initialize it, and return it. The object will reside in the Heap.
     * <p>
     * Resorting to {@code resolve(String)} leads to built-in type safety. If the passed-in type does not match
     * the type of the resolved object then the implementation is expected to throw a {@link HeapException} to
     * flag this error.
     *
     * @param name
     *         the name of the object to reference.
     * @param type
     *         the expected class of the object to reference.
     * @param <T>
     *         type
     * @return the object resolved from the given name.
     * @throws HeapException
     *         if the named object was not allocated in the {@link Heap} and could not be allocated after
     *         analyzing the JSON configuration and the supported schemas, or if the type does not match the
     *         type of the resolved object.
     */
    <T> T get(String name, Class<T> type) throws HeapException;

    /**
     * Resolves an inline heap object reference.
     *
     * @param config
     *         the inline configuration of the heap object to allocate.
     * @param valueType
     *         the expected class of the object to reference.
     * @param <T>
     *         Expected object type.
     * @return the object resolved from the given inline configuration.
     * @throws HeapException
     *         if the named object was not allocated in the {@link Heap} and could not be allocated after
     *         analyzing the JSON configuration and the supported schemas.
     */
    <T> T resolve(JsonValue config, Class<T> valueType) throws HeapException;

    /**
     * Resolves an inline heap object reference, eventually without passing this through the json decorators.
     * {@link #resolve(JsonValue, Class)} will pass {@code true}.
     *
     * @param config
     *         the inline configuration of the heap object to allocate.
     * @param valueType
     *         the expected class of the object to reference.
     * @param decorate
     *         whether to pass this json through the json decorators.
     * @param <T>
     *         Expected object type.
     * @return the object resolved from the given inline configuration.
     * @throws HeapException
     *         if the named object was not allocated in the {@link Heap} and could not be allocated after
     *         analyzing the JSON configuration and the supported schemas.
     */
    <T> T resolve(JsonValue config, Class<T> valueType, boolean decorate) throws HeapException;

    /**
     * Returns the properties object available for substitutions and expressions in the configuration. This
     * registry holds:
     * <ul>
     * <li>the system properties</li>
     * <li>the environment variables</li>
     * <li>the {@literal -Dname=value} variables passed on command line</li>
     * <li>the properties that may be injected via the configuration file (under {@literal properties} field)</li>
     * <li>properties injected programmatically via the {@link RuntimeEnvironment} getter</li>
     * </ul>
     *
     * @return the properties object
     */
    public Bindings getProperties();

    /**
     * Returns the {@link StartupMetrics} instance used to collect various performance metrics during the startup phase.
     *
     * @return the {@link StartupMetrics} instance
     */
    public StartupMetrics startupMetrics();

}
