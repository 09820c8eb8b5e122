package org.braledex.openig.model.component;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.braledex.openig.model.component.visitor.ComponentInstanceVisitor;
import org.braledex.openig.model.type.ObjectTypeDefinition;
import org.braledex.util.annotations.VisibleForTesting;

/**
 * The ComponentInstance object is the instance of an ObjectTypeDefinition.
 */
public class ComponentInstance {

    private final UUID id;
    private final String name;
    private final ObjectTypeDefinition type;

    /**
     * Keyed by property name. Insertion order is kept here, but properties() hands out a
     * Map.copyOf snapshot, whose iteration order is unspecified.
     */
    private final Map<String, Property> properties = new LinkedHashMap<>();

    private final List<Reference> references = new ArrayList<>();
    private final LinkedList<Decoration> decorations = new LinkedList<>();

    /**
     * Creates a new {@link ComponentInstance} instance.
     *
     * @param id      the unique instance id, which cannot be null
     * @param name    the {@link ComponentInstance} name, which cannot be null
     * @param type    the {@link ObjectTypeDefinition} of this component, which cannot be null
     */
    public ComponentInstance(UUID id, String name, ObjectTypeDefinition type) {
        this.id = Objects.requireNonNull(id, "the component unique id cannot be null");
        this.name = Objects.requireNonNull(name, "the component name cannot be null");
        this.type = Objects.requireNonNull(type, "the component type cannot be null");
    }

    /**
     * Gets the ComponentInstance unique system ID.
     * <p>
     * Note that components can also be identified by their name.
     *
     * @return the ComponentInstance unique system ID.
     */
    public UUID id() {
        return id;
    }

    /**
     * Returns the component name.
     *
     * @return the component name
     */
    public String name() {
        return name;
    }

    /**
     * Returns the component type.
     *
     * @return the component type
     */
    public ObjectTypeDefinition type() {
        return type;
    }

    /**
     * Gets the component properties.
     *
     * @return the component properties, in an unmodifiable Map
     */
    public Map<String, Property> properties() {
        // Returns an unmodifiable snapshot. Properties added later do not appear in a map already
        // returned.
        return Map.copyOf(properties);
    }

    /**
     * Add a new property to this component instance.
     *
     * @param property property to be added, not null
     */
    public void addProperty(Property property) {
        Objects.requireNonNull(property);
        // A second property with the same name replaces the first. The entry keeps its original
        // insertion position.
        properties.put(property.name(), property);
    }

    /**
     * Returns the list of components referencing this component instance.
     *
     * @return list of component referencing this instance
     */
    public List<Reference> references() {
        return List.copyOf(references);
    }

    /**
     * Creates a new reference on this {@link ComponentInstance} and marks the source of the reference.
     *
     * @param source the source {@link ComponentInstance}
     */
    @VisibleForTesting
    public void referencedBy(ComponentInstance source) {
        Objects.requireNonNull(source, "the reference source cannot be null");
        // Duplicates are kept. Each call adds a new Reference, so a source that refers to this
        // instance twice is listed twice.
        references.add(new Reference(source));
    }

    /**
     * Releases the reference to the provided {@link ComponentInstance} currently referenced.
     *
     * @param source the source {@link ComponentInstance}
     */
    public void releaseReference(ComponentInstance source) {
        Objects.requireNonNull(source);
        // Removes every reference from this source, not just one. ComponentInstance does not
        // override equals, so sources are matched by identity.
        references.removeIf(ref -> ref.source().equals(source));
    }

    /**
     * Returns the list of decorations of this ComponentInstance.
     *
     * @return the list of decorations
     */
    public List<Decoration> decorations() {
        // An unmodifiable snapshot, in the order the decorations were added.
        return List.copyOf(decorations);
    }

    /**
     * Adds a new decoration with specified configuration to this component instance, after the existing ones.
     *
     * @param decoration the new decoration for this component
     */
    public void addDecoration(Decoration decoration) {
        Objects.requireNonNull(decoration, "the decoration cannot be null");
        // Appended last, so decorations keep the order in which they were added.
        decorations.add(decoration);
    }

    /**
     * Accept the visitor.
     *
     * @param visitor the visitor of the class on this {@link ComponentInstance}
     * @param context the context to be transmitted to the visitor method
     * @param <T>     the returned value of the visitor method
     * @param <C>     the context of the visitor method
     * @return the T value of the visitor visitComponentInstance method
     */
    public <T, C> T accept(ComponentInstanceVisitor<T, C> visitor, C context) {
        return visitor.visitComponentInstance(this, context);
    }

}
