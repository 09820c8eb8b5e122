package org.braledex.openig.heap;

import static java.lang.String.format;
import static org.braledex.openig.util.JsonValues.evaluated;
import static org.braledex.openig.util.JsonValues.tokenized;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.Set;

import org.braledex.config.resolvers.ChainedPropertyResolver;
import org.braledex.config.resolvers.PropertyResolver;
import org.braledex.config.resolvers.PropertyResolvers;
import org.braledex.config.resolvers.SubstitutionException;
import org.braledex.json.JsonValue;
import org.braledex.openig.alias.ClassAliasResolver;
import org.braledex.openig.decoration.Decorator;
import org.braledex.openig.el.Bindings;
import org.braledex.openig.util.StartupMetrics;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The heap: it holds the objects put in by the application, creates the declared objects (the {@code heap}
 * list of a configuration, and in a root heap the default declarations of every
 * {@link DefaultDeclarationProvider}), decorates them, and destroys them in reverse order of creation. Objects
 * it does not know are looked up in its parent heap.
 * <p>
 * A declaration is {@code {"name": ..., "type": ..., "config": {...}}} plus decorations: its other top-level
 * attributes, each naming a {@link Decorator} heap object. The {@code type} is an alias known to a
 * {@link ClassAliasResolver} or a class name. The {@code properties} object of the configuration is bound in
 * {@link #getProperties()} beside {@code system} (the system properties) and {@code env} (the environment
 * variables), so that {@code ${a.b}} reads {@code properties.a.b}; {@code &{key}} tokens in the configuration are
 * substituted with those properties, the system properties or the environment variables.
 */
public class HeapImpl implements Heap {

    private static final Logger logger = LoggerFactory.getLogger(HeapImpl.class);

    /** The attributes of a declaration that are not decorations. */
    private static final Set<String> DECLARATION_ATTRIBUTES = Set.of("name", "type", "config");

    private static List<ClassAliasResolver> aliasResolvers;

    private final Heap parent;
    private final Name name;
    private final StartupMetrics startupMetrics;
    private final Bindings properties;
    private final PropertyResolver propertyResolver;

    /** The objects put in by the application and the created named objects. */
    private final Map<String, Object> objects = new HashMap<>();
    /** The declarations of the objects not created yet. */
    private final Map<String, ObjectDeclaration> declarations = new LinkedHashMap<>();
    /** The created objects, the last created first. */
    private final Deque<Created> created = new ArrayDeque<>();
    /** The names of the objects being created, to detect circular references. */
    private final Set<Name> creating = new HashSet<>();
    private Map<String, JsonValue> globalDecorations = Collections.emptyMap();
    private int inlineObjects;

    /**
     * Creates a root heap.
     *
     * @param name the name of the heap
     * @param startupMetrics the startup metrics to time the creation of the heap objects under
     */
    public HeapImpl(final Name name, final StartupMetrics startupMetrics) {
        this(null, name, startupMetrics);
    }

    /**
     * Creates a heap looking up in a parent heap the objects it does not know.
     *
     * @param parent the parent heap
     * @param name the name of the heap
     */
    public HeapImpl(final Heap parent, final Name name) {
        this(parent, name, parent.startupMetrics().createChild(name.getLeaf(), "Heap", "Heap startup"));
    }

    private HeapImpl(final Heap parent, final Name name, final StartupMetrics startupMetrics) {
        this.parent = parent;
        this.name = name;
        this.startupMetrics = startupMetrics;
        this.properties = parent != null
                ? Bindings.bindings().bind(parent.getProperties())
                : Bindings.bindings().bind("system", System.getProperties()).bind("env", System.getenv());
        this.propertyResolver = ChainedPropertyResolver.of(new ExpressionPropertyResolver(properties),
                                                           PropertyResolvers.systemPropertyResolver(),
                                                           PropertyResolvers.environmentVariablePropertyResolver());
    }

    /**
     * Puts an object built by the application in this heap.
     *
     * @param name the name of the object
     * @param object the object
     */
    public synchronized void put(final String name, final Object object) {
        objects.put(name, object);
    }

    /**
     * Reads a configuration: binds its {@code properties}, registers its {@code heap} declarations (and, in a root
     * heap, the default declarations that it does not override) and creates the declared objects. Its
     * {@code globalDecorators} object holds decorations applied to every object created in this heap.
     *
     * @param config the configuration
     * @return the configuration, its {@code &{key}} tokens substituted
     * @throws HeapException if a declaration is invalid, a token has no value or an object cannot be created
     */
    public synchronized JsonValue init(final JsonValue config) throws HeapException {
        final JsonValue props = config.get("properties").expect(Map.class).as(evaluated(properties));
        for (final String key : props.keys()) {
            properties.bind(key, props.get(key).getObject());
        }
        final JsonValue resolved;
        try {
            resolved = config.as(tokenized(propertyResolver));
        } catch (SubstitutionException e) {
            throw new HeapException(format("Heap '%s': %s", name, e.getMessage()), e);
        }
        globalDecorations = decorations(resolved.get("globalDecorators").expect(Map.class), Collections.emptySet());

        final List<String> declared = new ArrayList<>();
        for (final JsonValue node : resolved.get("heap").expect(List.class)) {
            final ObjectDeclaration declaration = declaration(node);
            if (declarations.containsKey(declaration.name()) || objects.containsKey(declaration.name())) {
                throw new HeapException(format("Heap object '%s' is declared twice", declaration.name()));
            }
            declarations.put(declaration.name(), declaration);
            declared.add(declaration.name());
        }
        if (parent == null) {
            for (final DefaultDeclarationProvider provider : load(DefaultDeclarationProvider.class)) {
                provider.defaultDeclarations()
                        .filter(d -> !declarations.containsKey(d.name()) && !objects.containsKey(d.name()))
                        .forEach(d -> declarations.put(d.name(),
                                                       new ObjectDeclaration(d.name(), typeOf(d.heaplet()), d.heaplet(),
                                                                       d.config(), d.decorations())));
            }
        }
        for (final String objectName : declared) {
            get(objectName, Object.class);
        }
        return resolved;
    }

    @Override
    public Name getName() {
        return name;
    }

    @Override
    public synchronized <T> T get(final String name, final Class<T> type) throws HeapException {
        final Object object;
        if (objects.containsKey(name)) {
            object = objects.get(name);
        } else if (declarations.containsKey(name)) {
            final ObjectDeclaration declaration = declarations.get(name);
            object = create(this.name.child(name), declaration, true);
            declarations.remove(name);
            objects.put(name, object);
        } else if (parent != null) {
            return parent.get(name, type);
        } else {
            throw new HeapException(format("Object '%s' not found in heap", name));
        }
        return cast(name, object, type);
    }

    @Override
    public <T> T resolve(final JsonValue config, final Class<T> valueType) throws HeapException {
        return resolve(config, valueType, true);
    }

    @Override
    public synchronized <T> T resolve(final JsonValue config, final Class<T> valueType, final boolean decorate)
            throws HeapException {
        if (config.isString()) {
            return get(config.asString(), valueType);
        }
        final ObjectDeclaration declaration = declaration(config.required().expect(Map.class));
        final boolean named = config.isDefined("name");
        if (named && (declarations.containsKey(declaration.name()) || objects.containsKey(declaration.name()))) {
            throw new HeapException(format("Heap object '%s' is declared twice", declaration.name()));
        }
        final Name objectName = named
                ? name.child(declaration.name())
                : name.inline(declaration.type(), ++inlineObjects);
        final Object object = create(objectName, declaration, decorate);
        if (named) {
            objects.put(declaration.name(), object);
        }
        return cast(objectName.toString(), object, valueType);
    }

    @Override
    public Bindings getProperties() {
        return properties;
    }

    @Override
    public StartupMetrics startupMetrics() {
        return startupMetrics;
    }

    /**
     * Decorates an object with the decorators named by the given decorations that accept it; a decoration naming
     * no heap object is ignored.
     *
     * @param objectName the name of the object
     * @param object the object
     * @param decorations the decorations: decorator name to decorator configuration
     * @return the decorated object
     * @throws HeapException if a decoration names an object that is not a decorator, or fails
     */
    public synchronized Object decorate(final Name objectName, final Object object,
                                        final Map<String, JsonValue> decorations) throws HeapException {
        Object decorated = object;
        for (final Map.Entry<String, JsonValue> decoration : decorations.entrySet()) {
            if (!contains(decoration.getKey())) {
                logger.warn("Heap object '{}': ignoring the attribute '{}', which names no decorator",
                            objectName, decoration.getKey());
                continue;
            }
            final Decorator decorator = get(decoration.getKey(), Decorator.class);
            if (decorated != null && decorator.accepts(decorated.getClass())) {
                decorated = decorator.decorate(decorated, decoration.getValue(), this, objectName);
            }
        }
        return decorated;
    }

    /**
     * Destroys the created objects, the last created first, and empties this heap.
     */
    public synchronized void destroy() {
        while (!created.isEmpty()) {
            final Created object = created.pop();
            try {
                object.heaplet().destroy();
            } catch (RuntimeException e) {
                logger.warn("Heap object '{}' could not be destroyed", object.name(), e);
            }
            object.metrics().deregister();
        }
        objects.clear();
        declarations.clear();
    }

    /** Tells whether this heap or a parent one holds or declares an object of that name. */
    private synchronized boolean contains(final String objectName) {
        return objects.containsKey(objectName)
                || declarations.containsKey(objectName)
                || (parent instanceof HeapImpl && ((HeapImpl) parent).contains(objectName));
    }

    private Object create(final Name objectName, final ObjectDeclaration declaration, final boolean decorate)
            throws HeapException {
        if (!creating.add(objectName)) {
            throw new HeapException(format("Heap object '%s' refers to itself", objectName));
        }
        try {
            final Heaplet heaplet = declaration.heaplet();
            final StartupMetrics metrics = startupMetrics.createChild(objectName.getLeaf(), declaration.type(),
                                                                      "Heap object startup");
            metrics.starting();
            final Object object = heaplet.create(objectName, declaration.config().as(tokenized(propertyResolver)),
                                                 this);
            created.push(new Created(objectName, heaplet, metrics));
            heaplet.start();
            metrics.started(heaplet.getClass());
            logger.debug("Heap object '{}' of type {} created", objectName, declaration.type());
            final Map<String, JsonValue> decorations = new LinkedHashMap<>(globalDecorations);
            decorations.keySet().removeIf(key -> creating.contains(name.child(key)));
            decorations.putAll(declaration.decorations());
            return decorate ? decorate(objectName, object, decorations) : object;
        } catch (SubstitutionException e) {
            throw new HeapException(format("Heap object '%s': %s", objectName, e.getMessage()), e);
        } finally {
            creating.remove(objectName);
        }
    }

    private static <T> T cast(final String objectName, final Object object, final Class<T> type)
            throws HeapException {
        if (object != null && !type.isInstance(object)) {
            throw new HeapException(format("Heap object '%s' is a %s, not a %s",
                                           objectName, object.getClass().getName(), type.getName()));
        }
        return type.cast(object);
    }

    /** Reads a declaration; a nameless (inline) declaration gets an empty name. */
    private static ObjectDeclaration declaration(final JsonValue node) throws HeapException {
        node.required().expect(Map.class);
        final String type = node.get("type").required().asString();
        return new ObjectDeclaration(node.get("name").defaultTo("").asString(),
                               type,
                               newHeaplet(type),
                               node.get("config").defaultTo(new LinkedHashMap<>()),
                               decorations(node, DECLARATION_ATTRIBUTES));
    }

    private static Map<String, JsonValue> decorations(final JsonValue node, final Set<String> excluded) {
        final Map<String, JsonValue> decorations = new LinkedHashMap<>();
        for (final String key : node.keys()) {
            if (!excluded.contains(key)) {
                decorations.put(key, node.get(key));
            }
        }
        return decorations;
    }

    /** Maps a type to a new heaplet, through the alias resolvers or as a class name. */
    private static Heaplet newHeaplet(final String type) throws HeapException {
        Class<?> found = null;
        for (final Iterator<ClassAliasResolver> it = aliasResolvers().iterator(); found == null && it.hasNext(); ) {
            found = it.next().resolve(type);
        }
        if (found == null) {
            try {
                found = Class.forName(type, false, HeapImpl.class.getClassLoader());
            } catch (ClassNotFoundException | LinkageError e) {
                throw new HeapException(format("Unknown heap object type '%s'", type), e);
            }
        }
        final Class<? extends Heaplet> heapletClass = Heaplets.findHeapletClass(found).orElseThrow(
                () -> new HeapException(format("No heaplet creates objects of type '%s'", type)));
        try {
            return heapletClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError e) {
            throw new HeapException(format("Cannot instantiate the heaplet of type '%s'", type), e);
        }
    }

    /** The type name of a default declaration, from its heaplet class. */
    private static String typeOf(final Heaplet heaplet) {
        final Class<?> type = heaplet.getClass();
        return type.getEnclosingClass() != null ? type.getEnclosingClass().getSimpleName() : type.getSimpleName();
    }

    private static synchronized List<ClassAliasResolver> aliasResolvers() {
        if (aliasResolvers == null) {
            aliasResolvers = load(ClassAliasResolver.class);
        }
        return aliasResolvers;
    }

    private static <S> List<S> load(final Class<S> service) {
        final List<S> services = new ArrayList<>();
        final Iterator<S> it = ServiceLoader.load(service, HeapImpl.class.getClassLoader()).iterator();
        while (true) {
            try {
                if (!it.hasNext()) {
                    return services;
                }
                services.add(it.next());
            } catch (ServiceConfigurationError e) {
                logger.warn("A {} cannot be loaded", service.getSimpleName(), e);
            }
        }
    }

    /** A declaration: name, type, heaplet, configuration and decorations. */
    private record ObjectDeclaration(String name, String type, Heaplet heaplet, JsonValue config,
                               Map<String, JsonValue> decorations) {
    }

    /** A created object, for its destruction. */
    private record Created(Name name, Heaplet heaplet, StartupMetrics metrics) {
    }
}
