package org.braledex.openig.model.component;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.braledex.json.JsonValue;
import org.braledex.openig.model.component.visitor.ModelVisitor;
import org.braledex.openig.model.resolver.ComponentInstanceFactory;
import org.braledex.openig.model.resolver.ComponentInstanceFactoryRegistry;
import org.braledex.openig.model.type.ObjectTypeDefinition;
import org.braledex.openig.model.type.TypeDefinitionRegistry;
import org.braledex.util.Reject;
import org.braledex.util.annotations.VisibleForTesting;

/**
 * The model holder, containing all the {@link ComponentInstance}s built and referenced when they have been built.
 */
public class Model {

    private static final String NAME_FIELD = "name";
    private static final String TYPE_FIELD = "type";
    private static final String CONFIG_FIELD = "config";
    /**
     * Any other top-level field of a description node is treated as a decoration by
     * InstanceDescription.decorations().
     */
    private static final List<String> RESERVED = List.of(NAME_FIELD, TYPE_FIELD, CONFIG_FIELD);

    /**
     * Terminates every parent chain. Because it reports no instances, no descriptions and no
     * factory, lookups that recurse through parents stop here without null checks.
     */
    private static final Model ROOT = new Model() {
        @Override
        public List<ComponentInstance> instances() {
            return Collections.emptyList();
        }

        @Override
        public List<InstanceDescription> descriptions() {
            return Collections.emptyList();
        }

        @Override
        Optional<ComponentInstanceFactory> findFactory(ObjectTypeDefinition type) {
            return Optional.empty();
        }
    };

    private final TypeDefinitionRegistry definitions;
    private final ComponentInstanceFactoryRegistry factories;
    private final Model parent;

    private final List<ComponentInstance> instances = new ArrayList<>();
    private final List<InstanceDescription> descriptions = new ArrayList<>();

    private Model() {
        this.definitions = new TypeDefinitionRegistry();
        this.factories = new ComponentInstanceFactoryRegistry();
        this.parent = null;
    }

    /**
     * Creates a new {@link Model} instance.
     *
     * @param definitions    the type definitions available in this model
     * @param factories      the component instance factories available in this model
     */
    public Model(TypeDefinitionRegistry definitions, ComponentInstanceFactoryRegistry factories) {
        // A model created without an explicit parent gets ROOT as its parent.
        this(definitions, factories, ROOT);
    }

    /**
     * Creates a new {@link Model} instance.
     *
     * @param definitions    the type definitions available in this model
     * @param factories      the component instance factories available in this model
     * @param parent         the parent model to this model, which cannot be null
     */
    public Model(TypeDefinitionRegistry definitions, ComponentInstanceFactoryRegistry factories, Model parent) {
        this.definitions = Objects.requireNonNull(definitions, "the type registry cannot be null");
        this.factories = Objects.requireNonNull(factories, "the factory registry cannot be null");
        this.parent = Objects.requireNonNull(parent, "the parent model cannot be null");
    }

    /**
     * Adds a new {@link ComponentInstance} to this model.
     *
     * @param instance the new {@link ComponentInstance}
     */
    public void addComponentInstance(ComponentInstance instance) {
        Reject.ifNull(instance, "the component cannot be null");
        this.instances.add(instance);
    }

    /**
     * Returns the list of instances.
     *
     * @return the list of instances
     */
    public List<ComponentInstance> instances() {
        // Parent instances come first, then this model's own. A new list is built on every call by
        // walking the whole chain.
        return Stream.concat(parent.instances().stream(), instances.stream())
                     .collect(Collectors.toList());
    }

    /**
     * Adds the description of a component to be created.
     *
     * @param node the KeyValue of the JSON object describing the component
     * @return the description object created
     */
    public InstanceDescription addInstanceDescription(JsonValue node) {
        Reject.ifNull(node, "The node cannot be null");

        // A missing name becomes a random UUID string. Such a component cannot be found by a name
        // written in configuration.
        String name = node.get(NAME_FIELD).asString();
        if (name == null) {
            name = UUID.randomUUID().toString();
        }

        // A missing type field makes required() throw. An unknown alias makes orElseThrow throw
        // NoSuchElementException. An alias naming a non-object type fails the cast.
        String alias = node.get(TYPE_FIELD).required().asString();
        ObjectTypeDefinition definition =
                (ObjectTypeDefinition) definitions.find(TypeDefinitionRegistry.named(alias)).orElseThrow();
        InstanceDescription description = new InstanceDescription(name, definition, node);
        // Added to this model only; parent models do not see it.
        descriptions.add(description);

        return description;
    }

    /**
     * Returns the list of descriptions of components to be built.
     *
     * @return the description of components
     */
    public List<InstanceDescription> descriptions() {
        return Stream.concat(parent.descriptions().stream(), descriptions.stream())
                     .collect(Collectors.toList());
    }

    /**
     * Removes a description.
     *
     * @param description the description to remove.
     */
    public void removeInstanceDescription(InstanceDescription description) {
        Reject.ifNull(description, "the instance description cannot be null");

        // Only this model's own list is searched, by identity. A description held by a parent
        // model is left in place.
        descriptions.remove(description);
    }

    /**
     * Accept the visitor.
     *
     * @param visitor the visitor of the class on this {@link Model}
     * @param context the context to be transmitted to the visitor method
     * @param <T>     the returned value of the visitor method
     * @param <C>     the context of the visitor method
     * @return the <T> value of the visitor visitModel method
     */
    public <T, C> T accept(ModelVisitor<T, C> visitor, C context) {
        return visitor.visitModel(this, context);
    }

    /**
     * Called by {@link ComponentInstance}s to instantiate the components they reference as required.
     * <p>
     * If a component with this name is already available, the reference object is added to it.
     * <p>
     * If a description for this component exists, it will be built before being returned and the reference added.
     *
     * @param name      the {@link ComponentInstance} name
     * @param reference the building {@link ComponentInstance} referencing the target component
     * @return the component instance to reference
     */
    public ComponentInstance findOrCreateInstance(String name, ComponentInstance reference) {
        // orElseGet only runs the supplier when no instance with this name exists, so a component
        // is built only when it is missing.
        return findExistingComponent(name, reference).orElseGet(buildReferencedComponent(name, reference));
    }

    private Optional<ComponentInstance> findExistingComponent(String name, ComponentInstance reference) {
        // Because parents come first, an ancestor's instance wins over a local one with the same
        // name. peek records the reference only on the first match, since findFirst stops the
        // stream there.
        return instances().stream().filter(instance -> name.equals(instance.name()))
                .peek(ci -> ci.referencedBy(reference))
                .findFirst();
    }

    @VisibleForTesting
    Supplier<ComponentInstance> buildReferencedComponent(String name, ComponentInstance reference) {
        // Also searches parents first. If no description has this name, orElseThrow throws
        // NoSuchElementException. Building also records the reference and removes the description.
        return () -> descriptions().stream()
                .filter(description -> name.equals(description.name))
                .findFirst()
                .map(description -> description.create(reference))
                .orElseThrow();
    }

    /**
     * Creates an instance description using a type definition and a configuration.
     *
     * @param name the name of the component instance
     * @param type the type of the component instance
     * @param config the configuration
     * @return the description of the instance, ready to be created
     */
    public InstanceDescription createInstanceDescription(String name,
                                                         ObjectTypeDefinition type,
                                                         JsonValue config) {
        // The config is wrapped under the "config" key so that config() finds it. The node has no
        // other field, so this description yields no decorations.
        return new InstanceDescription(name, type,
                JsonValue.json(JsonValue.object(JsonValue.field(CONFIG_FIELD, config))));
    }

    /**
     * Finds the {@link ComponentInstanceFactory} instance to use for this type managed by this model or one of its
     * parents.
     *
     * @param type the type to find the factory for
     * @return the factory instance, if any. Otherwise, returns an empty optional
     */
    Optional<ComponentInstanceFactory> findFactory(ObjectTypeDefinition type) {
        // First searches in parent model, then in our own.
        return parent.findFactory(type).or(() -> factories.get(type));
    }

    /**
     * An internal class to hold a component description.
     */
    public class InstanceDescription {

        private final String name;
        private final ObjectTypeDefinition type;
        private final JsonValue node;

        /**
         * Creates a new {@link InstanceDescription} instance.
         *
         * @param name the future component name
         * @param type the component type
         * @param node the component description (config, properties, decorations)
         */
        InstanceDescription(String name, ObjectTypeDefinition type, JsonValue node) {
            // Name, type and node are all required.
            this.name = Objects.requireNonNull(name, "the instance description name cannot be null");
            this.type = Objects.requireNonNull(type, "the instance description type cannot be null");
            this.node = Objects.requireNonNull(node, "the instance description JSON node cannot be null");
        }

        private JsonValue config() {
            // Only return the config field, empty map if not set.
            return node.get(CONFIG_FIELD).defaultTo(Collections.emptyMap());
        }

        /**
         * leaf() is the field's key within the node, so every top-level field other than name,
         * type and config counts as a decoration.
         */
        private List<JsonValue> decorations() {
            // Returns the fields that are not reserved ones
            return node.stream().filter(jv -> !RESERVED.contains(jv.getPointer().leaf()))
                    .collect(Collectors.toList());
        }

        /**
         * The enclosing model that created this description. It may be a parent of the model where
         * the lookup started.
         */
        private Model model() {
            return Model.this;
        }

        /**
         * Creates the {@link ComponentInstance} associated with this description, according to the definition.
         *
         * @param reference the reference component
         * @return the created component instance
         */
        public ComponentInstance create(ComponentInstance reference) {
            // Factories are looked up parent first. If no factory exists, or the factory returns
            // null, the Optional is empty and an IllegalArgumentException follows.
            return model()
                    .findFactory(type)
                    .map(factory -> factory.create(model(), name, config(), decorations()))
                    .map(ci -> {
                        // Removed only after the factory returned an instance. A failed build
                        // leaves the description, and a successful one cannot be built again from
                        // it.
                        model().removeInstanceDescription(this);
                        ci.referencedBy(reference);
                        return ci;
                    })
                    .orElseThrow(() -> {
                        String message = String.format("Cannot create ComponentInstance '%s', type '%s'", name, type.name());
                        return new IllegalArgumentException(message);
                    });
        }

    }

}
