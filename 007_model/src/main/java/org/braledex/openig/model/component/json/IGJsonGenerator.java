/*
 * Turns a Model into compact JSON: a "heap" array with one object per instance, holding name,
 * type, an optional "config" object and one extra key per decoration. Values become plain untagged
 * JSON, so a choice collapses to its selection and a struct to a bare object of its properties.
 * Property and decoration visits return nothing; they write into the JSON object passed as their
 * context. Visiting an undefined value throws, which aborts the whole generation.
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
 * An IG {@code JSON} generator.
 * <p>
 * Can be passed to a {@link org.braledex.openig.model.component.Model} {@code accept} method to
 * generate a {@code JSON} representation of a {@link org.braledex.openig.model.component.Model}.
 *
 */
public class IGJsonGenerator implements ModelVisitor<JsonValue, Void>,
                                        ComponentInstanceVisitor<JsonValue, Void>,
                                        PropertyVisitor<Void, JsonValue>,
                                        ValueVisitor<JsonValue, Void>,
                                        DecorationVisitor<Void, JsonValue> {

    @Override
    public JsonValue visitModel(Model model, Void context) {
        // The result has the single key "heap"; instances are appended in the order
        // model.instances() yields them.
        JsonValue description = json(object());
        JsonValue instances = json(array());
        description.put("heap", instances);
        model.instances()
                .forEach(instance -> instances.add(instance.accept(this, context)));
        return description;
    }

    @Override
    public JsonValue visitComponentInstance(ComponentInstance instance, Void context) {
        // For example an instance "h" of type "T" with one boolean property "p" set to true gives
        // {"name":"h","type":"T","config":{"p":true}}.
        JsonValue description = json(object());
        JsonValue config = json(object());

        description.put("name", instance.name());
        description.put("type", instance.type().name());
        // The "config" key is only written when there is at least one property, so an instance
        // without properties has just name, type and any decoration keys.
        if (!instance.properties().isEmpty()) {
            description.put("config", config);
            instance.properties()
                    .values()
                    .forEach(property -> property.accept(this, config));
        }

        // Decorations are not nested: each one adds a key named after its decorator directly on
        // this instance object, beside name, type and config.
        if (!instance.decorations().isEmpty()) {
            instance.decorations()
                    .forEach(decoration -> decoration.accept(this, description));
        }

        return description;
    }

    @Override
    public Void visitProperty(Property property, JsonValue container) {
        // The container is the object being filled, either an instance's config or a struct's
        // object; the value is visited with a null context, which value visits ignore.
        container.put(property.name(), property.value().accept(this, null));
        return null;
    }

    @Override
    public JsonValue visitBooleanValue(BooleanValue value, final Void context) {
        return json(value.bool());
    }

    @Override
    public JsonValue visitStringValue(StringValue<?> value, final Void context) {
        return json(value.string());
    }

    @Override
    public JsonValue visitNumberValue(NumberValue value, final Void context) {
        return json(value.get());
    }

    @Override
    public JsonValue visitChoiceValue(ChoiceValue value, Void context) {
        // No wrapper is kept: the choice is replaced by the JSON of whichever value is selected.
        return value.selection().accept(this, context);
    }

    @Override
    public JsonValue visitNullValue(NullValue value, Void context) {
        return json(null);
    }

    @Override
    public JsonValue visitUndefinedValue(UndefinedValue value, Void context) {
        // Unlike the other kinds this has no JSON form; the exception propagates out of
        // visitModel.
        throw new IllegalArgumentException("The object is marked as undefined");
    }

    @Override
    public JsonValue visitJsonObjectValue(JsonObjectValue value, Void context) {
        // The stored node is returned as-is and becomes part of the output tree.
        return value.node();
    }

    @Override
    public JsonValue visitReferenceValue(ReferenceValue value, final Void context) {
        // Only the referenced instance's name is written, not its content.
        return json(value.reference().name());
    }

    @Override
    public JsonValue visitStructValue(StructValue value, final Void context) {
        // Only the struct's properties are written, flattened into one object; its name, type and
        // decorations are not emitted here.
        JsonValue config = json(object());
        ComponentInstance instance = value.struct();
        instance.properties()
                .values()
                .forEach(property -> property.accept(this, config));
        return config;
    }

    @Override
    public JsonValue visitListValue(ListValue value, final Void context) {
        JsonValue values = json(array());
        value.list()
                .forEach(v -> values.add(v.accept(this, context)));
        return values;
    }

    @Override
    public JsonValue visitMapValue(MapValue value, final Void context) {
        // Each entry keeps its key and gets the visited value; output order follows the map's own
        // iteration.
        JsonValue map = json(object(value.map().size()));
        value.map()
                .forEach((key, v) -> map.put(key, v.accept(this, context)));
        return map;
    }

    @Override
    public Void visitDecoration(final Decoration decoration, final JsonValue container) {
        // The configuration is visited as a value with a null context and stored in the instance
        // object under the decorator's name.
        container.put(decoration.decorator().name(), decoration.configuration().accept(this, null));
        return null;
    }

}
