package org.braledex.openig.model.component.visitor;

import org.braledex.openig.model.component.BooleanValue;
import org.braledex.openig.model.component.ChoiceValue;
import org.braledex.openig.model.component.JsonObjectValue;
import org.braledex.openig.model.component.ListValue;
import org.braledex.openig.model.component.MapValue;
import org.braledex.openig.model.component.NullValue;
import org.braledex.openig.model.component.NumberValue;
import org.braledex.openig.model.component.ReferenceValue;
import org.braledex.openig.model.component.StringValue;
import org.braledex.openig.model.component.StructValue;
import org.braledex.openig.model.component.UndefinedValue;
import org.braledex.openig.model.component.Value;

/**
 * {@link Value} visit methods.
 *
 * Note that all methods have a default implementation that calls the
 * {@link #visitAnyValue(Value, Object)}.
 *
 */
public interface ValueVisitor<T, C> {

    /**
     * Visit a {@link ReferenceValue}.
     *
     * @param context
     *            the context of the visit.
     * @param value
     *            the visited value.
     * @return the result of this visit.
     */
    default T visitReferenceValue(ReferenceValue value, C context) {
        // Each specific method falls back to visitAnyValue by default. An implementation overrides
        // only the kinds it supports, and every other kind goes through the catch-all.
        return visitAnyValue(value, context);
    }

    /**
     * Visit a {@link ListValue}.
     *
     * @param context
     *            the context of the visit.
     * @param value
     *            the visited value.
     * @return the result of this visit.
     */
    default T visitListValue(ListValue value, C context) {
        // The default does not visit the elements. An implementation that handles lists must
        // recurse into them itself.
        return visitAnyValue(value, context);
    }

    /**
     * Visit a {@link MapValue}.
     *
     * @param context
     *            the context of the visit.
     * @param value
     *            the visited value.
     * @return the result of this visit.
     */
    default T visitMapValue(MapValue value, C context) {
        // The default does not visit the entry values. An implementation must recurse into them
        // itself.
        return visitAnyValue(value, context);
    }

    /**
     * Visit a {@link StructValue}.
     *
     * @param context
     *            the context of the visit.
     * @param value
     *            the visited value.
     * @return the result of this visit.
     */
    default T visitStructValue(StructValue value, C context) {
            // The default does not visit the struct's instance or its properties.
            return visitAnyValue(value, context);
    }

    /**
     * Visit a {@link BooleanValue}.
     *
     * @param context
     *            the context of the visit.
     * @param value
     *            the visited value.
     * @return the result of this visit.
     */
    default T visitBooleanValue(BooleanValue value, C context) {
            return visitAnyValue(value, context);
    }

    /**
     * Visit a {@link StringValue}.
     *
     * @param context
     *            the context of the visit.
     * @param value
     *            the visited value.
     * @return the result of this visit.
     */
    default T visitStringValue(StringValue<?> value, C context) {
            return visitAnyValue(value, context);
    }

    /**
     * Visit a {@link NumberValue}.
     *
     * @param context
     *            the context of the visit.
     * @param value
     *            the visited value.
     * @return the result of this visit.
     */
    default T visitNumberValue(NumberValue value, C context) {
            return visitAnyValue(value, context);
    }

    /**
     * Visit a {@link ChoiceValue}.
     *
     * @param context
     *            the context of the visit.
     * @param value
     *            the visited value.
     * @return the result of this visit.
     */
    default T visitChoiceValue(ChoiceValue value, C context) {
            // The default passes the choice itself, not its selection, to visitAnyValue.
            return visitAnyValue(value, context);
    }

    /**
     * Visit a {@link NullValue}.
     *
     * @param context
     *            the context of the visit.
     * @param value
     *            the visited value.
     * @return the result of this visit.
     */
    default T visitNullValue(NullValue value, C context) {
        return visitAnyValue(value, context);
    }

    /**
     * Visit a {@link UndefinedValue}.
     *
     * @param context
     *            the context of the visit.
     * @param value
     *            the visited value.
     * @return the result of this visit.
     */
    default T visitUndefinedValue(UndefinedValue value, C context) {
            // Undefined values also fall back to visitAnyValue. Whether they are accepted or
            // rejected is up to the implementation.
            return visitAnyValue(value, context);
    }

    /**
     * Visit a {@link JsonObjectValue}.
     *
     * @param context
     *            the context of the visit.
     * @param value
     *            the visited value.
     * @return the result of this visit.
     */
    default T visitJsonObjectValue(JsonObjectValue value, C context) {
            return visitAnyValue(value, context);
    }

    /**
     * Default visit method.
     * <p>
     * This method is called when the visit method for a specific {@link Value} is not
     * implemented.
     *
     * @param value the value to visit.
     * @param context the context of the visit.
     * @return  nothing, this implementation throws an {@code UnsupportedOperationException}.
     */
    default T visitAnyValue(Value value, C context) {
        // This is reached only for a kind whose specific method was not overridden. It throws with
        // no message, so overriding visitAnyValue gives one handler for every remaining kind.
        throw new UnsupportedOperationException();
    }

}
