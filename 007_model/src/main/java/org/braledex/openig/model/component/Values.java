package org.braledex.openig.model.component;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.braledex.json.JsonValue;
import org.braledex.openig.model.type.ChoiceTypeDefinition;
import org.braledex.openig.model.type.NumberTypeDefinition;
import org.braledex.openig.model.type.StringTypeDefinition;
import org.braledex.openig.model.type.TypeDefinitions;
import org.braledex.util.Reject;

/**
 * Provides helper methods for instantiating {@link Value}s.
 */
public final class Values {

    /**
     * Holds only static factory methods, so it cannot be instantiated.
     */
    private Values() {
    }

    /**
     * Returns a new {@link StringValue} instance with a default type.
     *
     * @param value the non-null string value
     * @return a new plain {@link StringValue} instance
     */
    public static StringValue<String> plainString(String value) {
        // Uses the default STRING_TYPE when no type constraint is given.
        return string(value, TypeDefinitions.STRING_TYPE);
    }

    /**
     * Returns a new {@link StringValue} instance with a specified type.
     *
     * @param value the non-null string value
     * @param type  the non-null string type definition
     * @return a new {@link StringValue} instance
     */
    public static <T> StringValue<T> string(String value, StringTypeDefinition<T> type) {
        Reject.ifNull(value, "the string value cannot be null");
        Reject.ifNull(type, "the string type definition cannot be null");
        // Arguments are checked here and again in the constructor, so the Reject messages are the
        // ones seen from outside.
        return new StringValue<>(value, type);
    }

    /**
     * Returns a new {@link ChoiceValue} instance for the selected value.
     *
     * @param selection the non-null selected value
     * @param type      the non-null choice type
     * @return a new choice {@link ChoiceValue} instance
     */
    public static ChoiceValue choice(String selection, ChoiceTypeDefinition type) {
        Reject.ifNull(selection, "the choice selection cannot be null");
        Reject.ifNull(type, "the choice type cannot be null");
        // What is stored is the option's own Value, taken from the type, not the selection string
        // itself.
        return new ChoiceValue(type.option(selection).value(), type);
    }

    /**
     * Returns a new {@link NumberValue} instance with no constraint.
     *
     * @param value the non-null number
     * @return a new {@link NumberValue} instance
     */
    public static NumberValue number(Number value) {
        // Uses the default NUMBER_TYPE when no constraint is given.
        return number(value, TypeDefinitions.NUMBER_TYPE);
    }

    /**
     * Returns a new {@link NumberValue} instance with a type constraint.
     *
     * @param value the non-null number
     * @param type  the non-null number type
     * @return a new {@link NumberValue} instance
     */
    public static NumberValue number(Number value, NumberTypeDefinition type) {
        Reject.ifNull(value, "the number value cannot be null");
        Reject.ifNull(type, "the number type cannot be null");
        return new NumberValue(value, type);
    }

    /**
     * Returns a new {@link BooleanValue} instance.
     *
     * @param value the boolean value
     * @return a new {@link BooleanValue} instance
     */
    public static BooleanValue bool(boolean value) {
        // Any boolean is accepted; no input is rejected.
        return new BooleanValue(value);
    }

    /**
     * Returns a new {@link ReferenceValue} instance for the selected {@link ComponentInstance}.
     *
     * @param instance the non-null component instance
     * @return a new {@link ReferenceValue} instance
     */
    public static ReferenceValue reference(ComponentInstance instance) {
        Reject.ifNull(instance, "the referenced component cannot be null");
        return new ReferenceValue(instance);
    }

    /**
     * Returns a new empty {@link ListValue} instance.
     *
     * @return a new empty {@link ListValue} instance.
     */
    public static ListValue list() {
        // The immutable empty list is stored directly, which is fine because ListValue never
        // modifies its list.
        return list(Collections.emptyList());
    }

    /**
     * Returns a new {@link ListValue} instance for the provided list of values.
     *
     * @param list the non-null list of values
     * @return a new {@link ListValue} instance
     */
    public static ListValue list(List<Value> list) {
        Reject.ifNull(list, "the list of values cannot be null");
        // Not copied, so later changes to the caller's list show through the returned value.
        return new ListValue(list);
    }

    /**
     * Returns a new {@link MapValue} instance for the provided map of values.
     *
     * @param map the non-null map of values
     * @return a new {@link MapValue} instance
     */
    public static MapValue map(Map<String, Value> map) {
        Reject.ifNull(map, "the map of values cannot be null");
        // Not copied, so later changes to the caller's map show through the returned value.
        return new MapValue(map);
    }

    /**
     * Returns a new {@link StructValue} instance for the provided {@link ComponentInstance}.
     *
     * @param instance the non-null component instance
     * @return a new {@link StructValue} instance
     */
    public static StructValue struct(ComponentInstance instance) {
        Reject.ifNull(instance, "the component value cannot be null");
        return new StructValue(instance);
    }

    /**
     * Returns a new {@link NullValue} instance.
     *
     * @return a new {@link NullValue} instance
     */
    public static NullValue nil() {
        return new NullValue();
    }

    /**
     * Returns a new {@link UndefinedValue} instance.
     *
     * @return a new {@link UndefinedValue} instance
     */
    public static UndefinedValue undefined() {
        return new UndefinedValue();
    }

    /**
     * Returns a new {@link JsonObjectValue} instance, using the provided JSON node.
     *
     * @param node the JSON node holding the configuration
     * @return a new {@link JsonObjectValue} instance
     */
    public static JsonObjectValue json(JsonValue node) {
        Reject.ifNull(node, "The JSON node cannot be null");
        // Only JSON objects are accepted. Arrays, strings, numbers and JSON null all fail isMap.
        Reject.unless(node.isMap(), "The JSON node must be a map");
        Reject.ifTrue(node.isNull(), "The JSON node must not contain null");
        return new JsonObjectValue(node);
    }

}
