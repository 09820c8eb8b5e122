package org.braledex.openig.model.resolver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.braledex.json.JsonValue;
import org.braledex.openig.model.component.ComponentInstance;
import org.braledex.openig.model.component.Model;
import org.braledex.openig.model.component.Value;
import org.braledex.openig.model.component.Values;
import org.braledex.openig.model.type.BooleanTypeDefinition;
import org.braledex.openig.model.type.ChoiceTypeDefinition;
import org.braledex.openig.model.type.ComponentTypeDefinition;
import org.braledex.openig.model.type.DecoratorTypeDefinition;
import org.braledex.openig.model.type.InterfaceTypeDefinition;
import org.braledex.openig.model.type.JsonObjectTypeDefinition;
import org.braledex.openig.model.type.ListTypeDefinition;
import org.braledex.openig.model.type.MapTypeDefinition;
import org.braledex.openig.model.type.NumberTypeDefinition;
import org.braledex.openig.model.type.ReferenceTypeDefinition;
import org.braledex.openig.model.type.RootTypeDefinition;
import org.braledex.openig.model.type.StringTypeDefinition;
import org.braledex.openig.model.type.StructTypeDefinition;
import org.braledex.openig.model.type.TypeDefinition;
import org.braledex.openig.model.type.TypeDefinitionVisitor;
import org.braledex.openig.model.type.UnionTypeDefinition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsible for transforming a JSon node into a {@link Value} linked to a given {@link ComponentInstance} (context).
 * <p>
 * The JSON node can seen as <strong>attribute</strong> of one {@link ComponentInstance} (the context) and the
 * {@link Value} link the content to another {@link ComponentInstance} through a reference (if complex type).
 */
public class ValueResolver implements TypeDefinitionVisitor<Value, ComponentInstance> {

    /** The logger. */
    private static final Logger logger = LoggerFactory.getLogger(ValueResolver.class);

    /**
     * Receives every instance created while resolving references, components and structs.
     */
    private final Model model;

    /** The JSon node to resolve. */
    private final JsonValue node;

    /**
     * Creates a new {@link ValueResolver} with its model and JSon node.
     *
     * @param model the model
     * @param node the JSON node
     */
    public ValueResolver(final Model model, final JsonValue node) {
        this.model = Objects.requireNonNull(model, "the model cannot be null");
        this.node = Objects.requireNonNull(node, "the JSON node cannot be null");
    }

    @Override
    public Value visitBooleanType(BooleanTypeDefinition type, ComponentInstance building) {
        // Conversion failures here surface as runtime exceptions, which visitUnionType catches to
        // discard this candidate type.
        return Values.bool(node.asBoolean());
    }

    @Override
    public Value visitStringType(StringTypeDefinition<?> type, ComponentInstance building) {
        return Values.string(node.asString(), type);
    }

    @Override
    public Value visitListType(ListTypeDefinition type, ComponentInstance building) {
        // get value type of the list
        TypeDefinition itemType = type.itemType();

        // transform all values using its type
        List<Value> values = new ArrayList<>();
        // expect(List.class) rejects a non-list node; each item gets its own resolver but shares
        // the same context instance.
        for (JsonValue item : node.expect(List.class)) {
            values.add(itemType.accept(resolve(item), building));
        }
        return Values.list(values);
    }

    @Override
    public Value visitMapType(MapTypeDefinition type, ComponentInstance building) {
        // get value type of the map
        TypeDefinition valueType = type.valueType();

        // transform all values using its type
        final Map<String, Value> values = new LinkedHashMap<>();
        for (JsonValue value : node.expect(Map.class)) {
            // Each key is the entry's pointer leaf, e.g. {"a": true} stores key "a"; LinkedHashMap
            // keeps the JSON iteration order.
            values.put(value.getPointer().leaf(), valueType.accept(resolve(value), building));
        }
        return Values.map(values);
    }

    @Override
    public Value visitReferenceType(ReferenceTypeDefinition type, ComponentInstance building) {
        // A string names an instance that is looked up or created; an object is an inline
        // description added to the model and created at once.
        if (node.isString()) { // points on existing reference
            return Values.reference(model.findOrCreateInstance(node.asString(), building));
        } else if (node.isMap()) { // create inner reference
            return Values.reference(model.addInstanceDescription(node).create(building));
        }
        // Any other node kind, such as a number, boolean, list or null, is rejected.
        throw new IllegalArgumentException(String.format("Invalid node type '%s', expecting JSON string or JSON object for "
                                                          + "'%s'", node.getPointer(), building.name()));
    }

    @Override
    public Value visitChoiceType(ChoiceTypeDefinition type, ComponentInstance building) {
        return Values.choice(node.asString(), type);
    }

    @Override
    public Value visitNumberType(NumberTypeDefinition type, ComponentInstance building) {
        return Values.number(node.asNumber(), type);
    }

    @Override
    public Value visitDecoratorType(DecoratorTypeDefinition type, ComponentInstance building) {
        // A decorator's value is resolved as its decoration type, on the same node and context.
        return type.decorationType().accept(this, building);
    }

    @Override
    public Value visitInterfaceType(InterfaceTypeDefinition type, ComponentInstance building) {
        // should never be called, cannot interpret JSON for an interface
        throw new IllegalStateException("should never be called: cannot interpret node for an interface");
    }

    @Override
    public Value visitRootType(RootTypeDefinition type, ComponentInstance building) {
        // should never be called, cannot interpret JSON for the root type
        throw new IllegalStateException("should never be called: cannot interpret node for the root type");
    }

    @Override
    public Value visitComponentType(ComponentTypeDefinition type, ComponentInstance building) {
        // Same rules as visitReferenceType: a string names an instance, an object is created
        // inline.
        if (node.isString()) { // points on existing reference
            return Values.reference(model.findOrCreateInstance(node.asString(), building));
        } else if (node.isMap()) { // create inner reference
            return Values.reference(model.addInstanceDescription(node).create(building));
        }
        throw new IllegalArgumentException(String.format("Invalid node type '%s', expecting JSON string or JSON object for "
                                                          + "'%s'", node.getPointer(), building.name()));
    }

    @Override
    public Value visitStructType(StructTypeDefinition type, ComponentInstance building) {
        // A random name makes each struct occurrence a separate instance, even when the JSON is
        // identical.
        String name = UUID.randomUUID().toString();
        // A non-object node is rejected before anything is added to the model.
        JsonValue config = node.expect(Map.class);
        return Values.struct(model.createInstanceDescription(name, type, config).create(building));
    }

    @Override
    public Value visitJsonObjectType(JsonObjectTypeDefinition type, ComponentInstance context) {
        // The node is kept as is, with no check of its content.
        return Values.json(node);
    }

    @Override
    public Value visitUnionType(UnionTypeDefinition type, ComponentInstance context) {
        // Every member type is tried rather than stopping at the first match, so that ambiguity
        // can be detected.
        List<Value> possibleValues = new ArrayList<>();
        for (TypeDefinition targetedType : type.unionTypes()) { // try for each type in the union
            try {
                possibleValues.add(targetedType.accept(this, context));
            } catch (RuntimeException re) {
                // ignore this one as we need to stay generic: multiple implementations of TypeDefinition
                logger.trace("JSON is not resolvable as a {}, ignoring as it's part of a union type",
                             targetedType.name(),
                             re);
            }
        }
        // Exactly one member type must match, e.g. a string node against a union of String and
        // Reference matches both and is rejected.
        if (possibleValues.isEmpty()) {
            throw new IllegalArgumentException(String.format("Invalid node, it must contain one of the following types %s.",
                                                      type.unionTypes()));
        } else if (possibleValues.size() > 1) {
            throw new IllegalArgumentException("This node can not be cast in more than one type.");
        }
        return possibleValues.get(0);
    }

    /** Helper to create a new {@link ValueResolver} with a new node. */
    private ValueResolver resolve(final JsonValue node) {
        // Keeps the same model so nested values are created in it.
        return new ValueResolver(model, node);
    }
}
