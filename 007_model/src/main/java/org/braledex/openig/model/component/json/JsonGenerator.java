/*
 * Turns a Model into a self-describing JSON tree under "instances", in which nothing is dropped or
 * collapsed. Each instance lists its properties and decorations as arrays, each property carries
 * its name, type name and value, and each value is an object tagged with a "kind" string plus, for
 * most kinds, a "value" entry. Composite values (choice, struct, list, map) recurse through the
 * same visitor, so every nested value is tagged as well. Every visit returns a new JsonValue; the
 * context is never read, only passed down.
 */
package org.braledex.openig.model.component.json;

import static org.braledex.json.JsonValue.array;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;

import org.braledex.json.JsonValue;
import org.braledex.openig.model.component.BooleanValue;
import org.braledex.openig.model.component.ChoiceValue;
import org.braledex.openig.model.component.ComponentInstance;
import org.braledex.openig.model.component.Decoration;
import org.braledex.openig.model.component.JsonObjectValue;
import org.braledex.openig.model.component.ListValue;
import org.braledex.openig.model.component.MapValue;
import org.braledex.openig.model.component.Model;
import org.braledex.openig.model.component.NullValue;
import org.braledex.openig.model.component.NumberValue;
import org.braledex.openig.model.component.Property;
import org.braledex.openig.model.component.ReferenceValue;
import org.braledex.openig.model.component.StringValue;
import org.braledex.openig.model.component.StructValue;
import org.braledex.openig.model.component.UndefinedValue;
import org.braledex.openig.model.component.visitor.ComponentInstanceVisitor;
import org.braledex.openig.model.component.visitor.DecorationVisitor;
import org.braledex.openig.model.component.visitor.ModelVisitor;
import org.braledex.openig.model.component.visitor.PropertyVisitor;
import org.braledex.openig.model.component.visitor.ValueVisitor;

/**
 * A {@code JSON} generator.
 * <p>
 * Can be passed to a {@link org.braledex.openig.model.component.Model} {@code accept} method to
 * generate a {@code JSON} representation of a {@link org.braledex.openig.model.component.Model}.
 *
 */
public class JsonGenerator implements ModelVisitor<JsonValue, Void>,
                                      ComponentInstanceVisitor<JsonValue, Void>,
                                      PropertyVisitor<JsonValue, Void>,
                                      ValueVisitor<JsonValue, Void>,
                                      DecorationVisitor<JsonValue, Void> {

    /**
     * Output key names; "name" and "type" in visitProperty are written as literals that equal
     * INSTANCE_NAME and INSTANCE_TYPE.
     */
    static final String CONFIGURATION   = "configuration";
    static final String DECORATOR       = "decorator";
    static final String DECORATIONS     = "decorations";
    static final String INSTANCES       = "instances";
    static final String KIND            = "kind";
    static final String INSTANCE_NAME   = "name";
    static final String PROPERTIES      = "properties";
    static final String SYNTAX          = "syntax";
    static final String INSTANCE_TYPE   = "type";
    static final String PROPERTY_VALUE  = "value";

    @Override
    public JsonValue visitModel(Model model, Void context) {
        // Gives {"instances":[...]} with one entry per instance, in model.instances() order.
        JsonValue description = json(object());
        JsonValue instances = json(array());
        description.put(INSTANCES, instances);
        model.instances()
             .forEach(instance -> instances.add(instance.accept(this, context)));
        return description;
    }

    @Override
    public JsonValue visitComponentInstance(ComponentInstance instance, Void context) {
        // The "properties" and "decorations" arrays are always present, empty when the instance
        // has none.
        JsonValue description = json(object());
        JsonValue properties = json(array());
        description.put(INSTANCE_NAME, instance.name());
        description.put(INSTANCE_TYPE, instance.type().name());
        description.put(PROPERTIES, properties);
        instance.properties()
                .values()
                .forEach(property -> properties.add(property.accept(this, context)));
        JsonValue decorations = json(array());
        instance.decorations()
                .forEach(decoration -> decorations.add(decoration.accept(this, context)));
        description.put(DECORATIONS, decorations);
        return description;
    }

    @Override
    public JsonValue visitProperty(Property property, Void context) {
        // For example a property "p" of type "T" holding true gives
        // {"name":"p","type":"T","value":{"kind":"boolean","value":true}}.
        JsonValue description = json(object());
        description.put("name", property.name());
        description.put("type", property.type().name());
        description.put(PROPERTY_VALUE, property.value().accept(this, context));
        return description;
    }

    @Override
    public JsonValue visitBooleanValue(BooleanValue value, final Void context) {
        JsonValue json = json(object());
        json.put(KIND, "boolean");
        json.put(PROPERTY_VALUE, value.bool());
        return json;
    }

    @Override
    public JsonValue visitStringValue(StringValue<?> value, final Void context) {
        JsonValue json = json(object());
        json.put(KIND, "string");
        // Strings are the only kind with an extra "syntax" key, taken from the name of the string
        // type's syntax.
        json.put(SYNTAX, value.type().syntax().name());
        json.put(PROPERTY_VALUE, value.string());
        return json;
    }

    @Override
    public JsonValue visitNumberValue(NumberValue value, final Void context) {
        JsonValue json = json(object());
        json.put(KIND, "number");
        json.put(PROPERTY_VALUE, value.get());
        return json;
    }

    @Override
    public JsonValue visitChoiceValue(ChoiceValue value, Void context) {
        JsonValue json = json(object());
        json.put(KIND, "choice");
        // The selection stays wrapped: {"kind":"choice","value":{...the tagged selection...}}.
        json.put(PROPERTY_VALUE, value.selection().accept(this, context));
        return json;
    }

    @Override
    public JsonValue visitNullValue(NullValue value, Void context) {
        JsonValue json = json(object());
        // Null carries only its kind; there is no "value" key.
        json.put(KIND, "null");
        return json;
    }

    @Override
    public JsonValue visitUndefinedValue(UndefinedValue value, Void context) {
        JsonValue json = json(object());
        // Undefined values are written as a marker rather than rejected, so a model containing
        // them can still be serialized here.
        json.put(KIND, "undefined");
        return json;
    }

    @Override
    public JsonValue visitJsonObjectValue(JsonObjectValue value, Void context) {
        JsonValue json = json(object());
        json.put(KIND, "json");
        // The stored node is embedded as-is, untagged inside.
        json.put(PROPERTY_VALUE, value.node());
        return json;
    }

    @Override
    public JsonValue visitReferenceValue(ReferenceValue value, final Void context) {
        JsonValue json = json(object());
        json.put(KIND, "reference");
        // Only the referenced instance's name is written.
        json.put(PROPERTY_VALUE, value.reference().name());
        return json;
    }

    @Override
    public JsonValue visitStructValue(StructValue value, final Void context) {
        JsonValue json = json(object());
        json.put(KIND, "struct");
        // Delegates to visitComponentInstance, so a struct's value holds the full instance form
        // with name, type, properties and decorations.
        json.put(PROPERTY_VALUE, value.struct().accept(this, context));
        return json;
    }

    @Override
    public JsonValue visitListValue(ListValue value, final Void context) {
        JsonValue json = json(object());
        // Each element becomes a tagged value, kept in list order.
        JsonValue values = json(array());
        json.put(KIND, "list");
        value.list()
                .forEach(v -> values.add(v.accept(this, context)));
        json.put(PROPERTY_VALUE, values);
        return json;
    }

    @Override
    public JsonValue visitMapValue(MapValue value, final Void context) {
        JsonValue json = json(object());
        // Sized to the entry count; each key maps to its tagged value, in the map's iteration
        // order.
        JsonValue map = json(object(value.map().size()));
        json.put(KIND, "map");
        value.map()
                .forEach((key, v) -> map.put(key, v.accept(this, context)));
        json.put(PROPERTY_VALUE, map);
        return json;
    }

    @Override
    public JsonValue visitDecoration(final Decoration decoration, final Void context) {
        JsonValue json = json(object());
        // The configuration is a value and so is tagged like any property value; the decorator is
        // recorded by name only.
        json.put(CONFIGURATION, decoration.configuration().accept(this, context));
        json.put(DECORATOR, decoration.decorator().name());
        return json;
    }
}
