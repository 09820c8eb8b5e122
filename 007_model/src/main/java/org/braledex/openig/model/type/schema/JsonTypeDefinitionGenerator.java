/*
 * Serializes every type definition in a registry into one JSON document of the form
 * {"types":[...]}. One visitor instance walks both type definitions and default-value providers.
 * Each type entry starts as a name plus a "kind" string, and each visit method adds the fields for
 * that variant. Referenced types (item, value, choice, interface, attribute and union member
 * types) are embedded by visiting them in full rather than by name. The Void context is never used
 * and is only passed through.
 */
package org.braledex.openig.model.type.schema;

import static java.util.Objects.requireNonNull;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toUnmodifiableList;
import static org.braledex.json.JsonValue.array;
import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;

import java.util.List;
import java.util.stream.Collector;

import org.braledex.json.JsonValue;
import org.braledex.openig.model.component.json.JsonGenerator;
import org.braledex.openig.model.type.BooleanTypeDefinition;
import org.braledex.openig.model.type.ChoiceTypeDefinition;
import org.braledex.openig.model.type.ComponentReferenceDefaultValueProvider;
import org.braledex.openig.model.type.ComponentTypeDefinition;
import org.braledex.openig.model.type.DecoratorTypeDefinition;
import org.braledex.openig.model.type.DefaultValueProviderVisitor;
import org.braledex.openig.model.type.DefinedDefaultValueProvider;
import org.braledex.openig.model.type.DynamicDefaultValueProvider;
import org.braledex.openig.model.type.InterfaceTypeDefinition;
import org.braledex.openig.model.type.JsonObjectTypeDefinition;
import org.braledex.openig.model.type.ListTypeDefinition;
import org.braledex.openig.model.type.MapTypeDefinition;
import org.braledex.openig.model.type.NumberTypeDefinition;
import org.braledex.openig.model.type.ObjectTypeDefinition;
import org.braledex.openig.model.type.ReferenceTypeDefinition;
import org.braledex.openig.model.type.RootTypeDefinition;
import org.braledex.openig.model.type.StringTypeDefinition;
import org.braledex.openig.model.type.StructTypeDefinition;
import org.braledex.openig.model.type.TypeDefinition;
import org.braledex.openig.model.type.TypeDefinitionRegistry;
import org.braledex.openig.model.type.TypeDefinitionVisitor;
import org.braledex.openig.model.type.UnionTypeDefinition;

public class JsonTypeDefinitionGenerator implements TypeDefinitionVisitor<JsonValue, Void>,
                                                    DefaultValueProviderVisitor<JsonValue, Void> {
    /**
     * These constants are the JSON keys of the output format, so renaming one changes what every
     * consumer of the generated document has to read.
     */
    private static final String NAME_ATTRIBUTE = "name";
    private static final String KIND_ATTRIBUTE = "kind";
    private static final String SYNTAX_ATTRIBUTE = "syntax";
    private static final String TYPES_ATTRIBUTE = "types";
    private static final String OPTIONS_ATTRIBUTE = "options";
    private static final String CHOICE_TYPE_ATTRIBUTE = "choiceType";
    private static final String ITEM_TYPE_ATTRIBUTE = "itemType";
    private static final String VALUE_TYPE_ATTRIBUTE = "valueType";
    private static final String INTERFACES_ATTRIBUTE = "interfaces";
    private static final String OPTIONAL_ATTRIBUTE = "optional";
    private static final String TYPE_ATTRIBUTE = "type";
    private static final String DEFAULT_VALUE_ATTRIBUTE = "defaultValue";
    private static final String ATTRIBUTES_ATTRIBUTE = "attributes";
    private static final String REFERENCE_TYPE_ATTRIBUTE = "referenceType";
    private static final String DECORATION_TYPE_ATTRIBUTE = "decorationType";
    private static final String VALUE_ATTRIBUTE = "value";
    private static final String REFERENCE_ATTRIBUTE = "reference";
    private static final String SUPPLIER_ATTRIBUTE = "supplier";
    private static final String UNION_TYPES_ATTRIBUTE = "unionTypes";

    /**
     * The result follows the order of registry.typeDefinitions(); each entry is the full output of
     * that type's accept call.
     */
    public JsonValue generate(TypeDefinitionRegistry registry) {
        requireNonNull(registry);
        JsonValue types = new JsonValue(array());
        registry.typeDefinitions()
                .forEach(type -> types.add(type.accept(this, null)));
        JsonValue json = json(object());
        json.put(TYPES_ATTRIBUTE, types);
        return json;
    }

    @Override
    public JsonValue visitBooleanType(BooleanTypeDefinition type, Void context) {
        return newType(type, "boolean");
    }

    /**
     * Every type entry starts from this two-field object, and later put calls add to it or
     * overwrite keys in it; default-value provider entries do not use it and have no name.
     */
    private static JsonValue newType(TypeDefinition type, String kind) {
        return json(object(field(NAME_ATTRIBUTE, type.name()),
                           field(KIND_ATTRIBUTE, kind)));
    }

    @Override
    public JsonValue visitStringType(StringTypeDefinition<?> type, Void context) {
        JsonValue json = newType(type, "string");
        json.put(SYNTAX_ATTRIBUTE, type.syntax().name());

        return json;
    }

    @Override
    public JsonValue visitNumberType(NumberTypeDefinition type, Void context) {
        return newType(type, "number");
    }

    @Override
    public JsonValue visitChoiceType(ChoiceTypeDefinition type, Void context) {
        JsonValue json = newType(type, "choice");

        // Each option becomes {"name", "value"}, and the option value is converted by a fresh
        // JsonGenerator rather than by this visitor.
        List<JsonValue> options = type.options()
                .stream()
                .map(option -> json(object(field(NAME_ATTRIBUTE, option.name()),
                                           field(VALUE_ATTRIBUTE,
                                                 option.value().accept(new JsonGenerator(), null)))))
                .collect(toList());
        json.put(OPTIONS_ATTRIBUTE, options);

        json.put(CHOICE_TYPE_ATTRIBUTE, refTo(type.choiceType(), context));

        return json;
    }

    /**
     * Collects stream elements into a JSON array so that interface and attribute lists are stored
     * as a JsonValue and not as a Java List.
     */
    private static <T> Collector<T, JsonValue, JsonValue> toJsonValueArray() {
        return Collector.of(() -> json(array()),
                            JsonValue::add,
                            (left, right) -> {
                                // The combiner is only called for parallel streams; it copies left
                                // before right into a new array, which keeps the encounter order.
                                JsonValue combined = json(array());
                                left.stream().forEach(combined::add);
                                right.stream().forEach(combined::add);
                                return combined;
                            });
    }

    /**
     * The referenced type is serialized inline. For example, a list named "handlers" whose item
     * type is an interface "Handler" with no interfaces yields
     * {"name":"handlers","kind":"list","itemType":{"name":"Handler","kind":"interface","interfaces":[]}}.
     */
    private JsonValue refTo(TypeDefinition type, Void context) {
        return type.accept(this, context);
    }

    @Override
    public JsonValue visitListType(ListTypeDefinition type, Void context) {
        JsonValue json = newType(type, "list");
        json.put(ITEM_TYPE_ATTRIBUTE, refTo(type.itemType(), context));
        return json;
    }

    @Override
    public JsonValue visitMapType(MapTypeDefinition type, Void context) {
        JsonValue json = newType(type, "map");
        json.put(VALUE_TYPE_ATTRIBUTE, refTo(type.valueType(), context));
        return json;
    }

    /**
     * Shared by the decorator, component and struct visits, which call it first and then replace
     * "kind"; it is not an override, so no type is ever emitted with kind "object".
     */
    private JsonValue visitObjectType(ObjectTypeDefinition type, Void context) {
        JsonValue json = newType(type, "object");
        // An object with no interfaces still gets an empty "interfaces" array instead of a missing
        // key.
        json.put(INTERFACES_ATTRIBUTE, type.interfaces().stream().map(itf -> refTo(itf, context)).collect(
                toJsonValueArray()));

        // Attribute order follows the iteration order of the attributes map's values.
        JsonValue attributes = type.attributes()
                .values()
                .stream()
                .map(attribute -> {
                    JsonValue obj = json(object());
                    obj.put(NAME_ATTRIBUTE, attribute.name());
                    obj.put(OPTIONAL_ATTRIBUTE, attribute.isOptional());
                    obj.put(TYPE_ATTRIBUTE, refTo(attribute.type(), context));
                    // The "defaultValue" key is added only when a provider is present; the
                    // provider is sent back to this class's visitDefined, visitComponentReference
                    // or visitDynamic.
                    attribute.defaultValueProvider()
                            .map(provider -> provider.accept(this, null))
                            .ifPresent(value -> obj.put(DEFAULT_VALUE_ATTRIBUTE, value));
                    return obj;
                })
                .collect(toJsonValueArray());

        json.put(ATTRIBUTES_ATTRIBUTE, attributes);
        return json;
    }

    @Override
    public JsonValue visitReferenceType(ReferenceTypeDefinition type, Void context) {
        JsonValue json = newType(type, "reference");
        // A reference type embeds the whole target definition under "referenceType", not only the
        // target's name.
        json.put(REFERENCE_TYPE_ATTRIBUTE, refTo(type.reference(), context));
        return json;
    }

    @Override
    public JsonValue visitDecoratorType(DecoratorTypeDefinition type, Void context) {
        JsonValue json = visitObjectType(type, context);
        // The put replaces the "object" kind written by visitObjectType, so the decorator keeps
        // the interfaces and attributes and also gains "decorationType".
        json.put(KIND_ATTRIBUTE, "decorator");
        json.put(DECORATION_TYPE_ATTRIBUTE, refTo(type.decorationType(), context));
        return json;
    }

    @Override
    public JsonValue visitInterfaceType(InterfaceTypeDefinition type, Void context) {
        JsonValue json = newType(type, "interface");
        // The interface's own "interfaces" array is built the same way as in visitObjectType, so
        // parent interfaces are embedded recursively.
        json.put(INTERFACES_ATTRIBUTE, type.interfaces().stream().map(itf -> refTo(itf, context)).collect(
                toJsonValueArray()));

        return json;
    }

    @Override
    public JsonValue visitRootType(RootTypeDefinition type, Void context) {
        return newType(type, "root");
    }

    @Override
    public JsonValue visitDefined(DefinedDefaultValueProvider provider, Void context) {
        // Provider entries have only a "kind" and one payload key. Their "reference" kind also
        // appears on reference types, so the two are told apart by where the entry sits: under
        // "defaultValue" or as a type.
        JsonValue json = json(object());
        json.put(KIND_ATTRIBUTE, "defined");
        json.put(VALUE_ATTRIBUTE, provider.value().accept(new JsonGenerator(), null));
        return json;
    }

    @Override
    public JsonValue visitComponentReference(ComponentReferenceDefaultValueProvider provider, Void context) {
        JsonValue json = json(object());
        json.put(KIND_ATTRIBUTE, "reference");
        // The stored reference is written as given, with no lookup of the component it names.
        json.put(REFERENCE_ATTRIBUTE, provider.reference());
        return json;
    }

    @Override
    public JsonValue visitDynamic(DynamicDefaultValueProvider provider, Void context) {
        JsonValue json = json(object());
        json.put(KIND_ATTRIBUTE, "dynamic");
        // Only the provider's name is written under "supplier", so the value it would produce is
        // not part of the output.
        json.put(SUPPLIER_ATTRIBUTE, provider.name());
        return json;
    }

    @Override
    public JsonValue visitComponentType(ComponentTypeDefinition type, Void context) {
        JsonValue json = visitObjectType(type, context);
        // A component is serialized exactly like an object type; only its kind differs.
        json.put(KIND_ATTRIBUTE, "component");
        return json;
    }

    @Override
    public JsonValue visitStructType(StructTypeDefinition type, Void context) {
        JsonValue json = visitObjectType(type, context);
        // As with components, a struct differs from the shared object output only by its kind
        // string.
        json.put(KIND_ATTRIBUTE, "struct");
        return json;
    }

    @Override
    public JsonValue visitJsonObjectType(JsonObjectTypeDefinition type, Void context) {
        // Only the name and kind are written, since this type definition carries no further fields
        // to serialize.
        return newType(type, "json");
    }

    @Override
    public JsonValue visitUnionType(UnionTypeDefinition type, Void context) {
        JsonValue json = newType(type, "union");
        // Each member type is embedded in full, in the order of unionTypes(), and is stored as an
        // unmodifiable Java list rather than through toJsonValueArray.
        List<JsonValue> options = type.unionTypes().stream()
                .map(typeDefinition -> refTo(typeDefinition, context))
                .collect(toUnmodifiableList());
        json.put(UNION_TYPES_ATTRIBUTE, options);
        return json;
    }

}
