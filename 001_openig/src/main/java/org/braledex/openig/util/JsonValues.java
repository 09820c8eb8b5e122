package org.braledex.openig.util;

import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.braledex.config.resolvers.PropertyResolver;
import org.braledex.config.resolvers.PropertyResolvers;
import org.braledex.config.resolvers.SubstitutionException;
import org.braledex.json.JsonValue;
import org.braledex.json.JsonValueException;
import org.braledex.json.JsonValueFunctions;
import org.braledex.json.jose.exceptions.JwtRuntimeException;
import org.braledex.json.jose.jwe.EncryptionMethod;
import org.braledex.openig.el.Bindings;
import org.braledex.openig.el.Expression;
import org.braledex.openig.el.ExpressionException;
import org.braledex.openig.el.LeftValueExpression;
import org.braledex.openig.heap.Heap;
import org.braledex.openig.heap.HeapException;
import org.braledex.openig.secrets.Base64PropertyFormat;
import org.braledex.openig.secrets.PlainPropertyFormat;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.Secret;
import org.braledex.secrets.SecretReference;
import org.braledex.secrets.SecretsProvider;
import org.braledex.secrets.propertyresolver.SecretPropertyFormat;
import org.braledex.util.Function;
import org.braledex.util.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Functions reading configuration nodes, to be passed to {@link JsonValue#as(Function)}.
 */
public final class JsonValues {

    private static final Logger logger = LoggerFactory.getLogger(JsonValues.class);

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private JsonValues() {
    }

    /**
     * Returns a function resolving a required heap object: a name or an inline declaration.
     *
     * @param heap the heap to resolve the object in
     * @param type the expected type of the object
     * @param <T> the expected type of the object
     * @return a function resolving a required heap object
     */
    public static <T> Function<JsonValue, T, HeapException> requiredHeapObject(final Heap heap, final Class<T> type) {
        return node -> heap.resolve(node.required(), type);
    }

    /**
     * Returns a function resolving an optional heap object: a name or an inline declaration; a null node gives
     * {@code null}.
     *
     * @param heap the heap to resolve the object in
     * @param type the expected type of the object
     * @param <T> the expected type of the object
     * @return a function resolving an optional heap object
     */
    public static <T> Function<JsonValue, T, HeapException> optionalHeapObject(final Heap heap, final Class<T> type) {
        return node -> node.isNull() ? null : heap.resolve(node, type);
    }

    /**
     * Returns a function naming a heap object reference in messages: the name, or the pointer of an inline
     * declaration.
     *
     * @return a function naming a heap object reference
     */
    public static Function<JsonValue, String, JsonValueException> heapObjectNameOrPointer() {
        return node -> node.isString() ? node.asString() : node.getPointer().toString();
    }

    /**
     * Returns a function reading a secret identifier as a purpose; a null node gives {@code null}.
     *
     * @param type the type of the secret
     * @param <T> the type of the secret
     * @return a function reading a purpose
     */
    public static <T extends Secret> Function<JsonValue, Purpose<T>, JsonValueException> purposeOf(
            final Class<T> type) {
        return node -> node.isNull() ? null : Purpose.purpose(node.asString(), type);
    }

    /**
     * Returns a function reading a secret identifier as a reference to the active secret of that purpose; a null
     * node gives {@code null}.
     *
     * @param purpose the function reading the purpose
     * @param provider the provider of the secret
     * @param <T> the type of the secret
     * @param <E> the exception that reading the purpose may throw
     * @return a function reading a secret reference
     */
    public static <T extends Secret, E extends Exception> Function<JsonValue, SecretReference<T>, E> secretReferenceOf(
            final Function<JsonValue, Purpose<T>, E> purpose, final SecretsProvider provider) {
        return node -> {
            final Purpose<T> p = node.as(purpose);
            return p == null ? null : provider.createActiveReference(p);
        };
    }

    /**
     * Returns a function resolving a secret property format: {@code "BASE64"} and {@code "PLAIN"} name the
     * built-in formats, any other name or an inline declaration a heap object.
     *
     * @param heap the heap to resolve the format in
     * @return a function resolving a secret property format
     */
    public static Function<JsonValue, SecretPropertyFormat, HeapException> secretPropertyFormat(final Heap heap) {
        return node -> {
            if (node.isString() && "BASE64".equals(node.asString())) {
                return new Base64PropertyFormat();
            }
            if (node.isString() && "PLAIN".equals(node.asString())) {
                return new PlainPropertyFormat();
            }
            return heap.resolve(node.required(), SecretPropertyFormat.class);
        };
    }

    /**
     * Returns a function applying another one to a node that may be null.
     *
     * @param function the function to apply to a non-null node
     * @param <T> the type of the result
     * @param <E> the exception that the function may throw
     * @return a function giving an empty optional for a null node
     */
    public static <T, E extends Exception> Function<JsonValue, Optional<T>, E> optionalOf(
            final Function<JsonValue, T, E> function) {
        return node -> node.isNull() ? Optional.empty() : Optional.ofNullable(function.apply(node));
    }

    /**
     * Returns a function giving an optional node: empty for a null node.
     *
     * @return a function giving an optional node
     */
    public static Function<JsonValue, Optional<JsonValue>, JsonValueException> optional() {
        return node -> node.isNull() ? Optional.empty() : Optional.of(node);
    }

    /**
     * Returns a function applying another one to each element of a list; a null node gives an empty list and a
     * single value a list of one element.
     *
     * @param function the function to apply to each element
     * @param <T> the type of the elements
     * @param <E> the exception that the function may throw
     * @return a function reading a list
     */
    public static <T, E extends Exception> Function<JsonValue, List<T>, E> listOf(
            final Function<JsonValue, T, E> function) {
        return node -> {
            if (node.isNull()) {
                return new ArrayList<>();
            }
            final List<T> result = new ArrayList<>();
            if (node.isList()) {
                for (final JsonValue element : node) {
                    result.add(function.apply(element));
                }
            } else {
                result.add(function.apply(node));
            }
            return result;
        };
    }

    /**
     * Returns a function applying another one to each element of a list, as {@link #listOf(Function)} does, and
     * streaming the results.
     *
     * @param function the function to apply to each element
     * @param <T> the type of the elements
     * @param <E> the exception that the function may throw
     * @return a function reading a stream
     */
    public static <T, E extends Exception> Function<JsonValue, Stream<T>, E> streamOf(
            final Function<JsonValue, T, E> function) {
        return node -> node.as(listOf(function)).stream();
    }

    /**
     * Returns a function applying another one to each value of a map; a null node gives an empty map.
     *
     * @param function the function to apply to each value
     * @param <T> the type of the values
     * @param <E> the exception that the function may throw
     * @return a function reading a map
     */
    public static <T, E extends Exception> Function<JsonValue, Map<String, T>, E> mapOf(
            final Function<JsonValue, T, E> function) {
        return node -> {
            final Map<String, T> result = new LinkedHashMap<>();
            for (final String key : node.expect(Map.class).keys()) {
                result.put(key, function.apply(node.get(key)));
            }
            return result;
        };
    }

    /**
     * Returns a function evaluating the {@code ${...}} expressions of a node, deeply, with no bindings.
     *
     * @return a function evaluating the expressions of a node
     */
    public static Function<JsonValue, JsonValue, JsonValueException> evaluated() {
        return evaluated(Bindings.bindings());
    }

    /**
     * Returns a function evaluating the {@code ${...}} expressions of a node, deeply: each string holding an
     * expression is replaced by its value; the pointers are kept, and a null node gives a null node.
     *
     * @param bindings the bindings to evaluate the expressions with
     * @return a function evaluating the expressions of a node
     */
    public static Function<JsonValue, JsonValue, JsonValueException> evaluated(final Bindings bindings) {
        return node -> new JsonValue(transform(node, leaf -> {
            final String value = leaf.asString();
            if (!value.contains("${")) {
                return value;
            }
            try {
                return Expression.valueOf(value, Object.class, bindings).eval();
            } catch (ExpressionException e) {
                throw new JsonValueException(leaf, e);
            }
        }), node.getPointer());
    }

    /**
     * Returns a function substituting the {@code &{key}} property tokens of a node, deeply.
     *
     * @param resolver the resolver of the properties
     * @return a function substituting the property tokens of a node
     */
    public static Function<JsonValue, JsonValue, SubstitutionException> tokenized(final PropertyResolver resolver) {
        return node -> new JsonValue(transform(node, leaf -> PropertyResolvers.substitute(leaf.asString(), resolver)),
                                     node.getPointer());
    }

    /** Copies the tree of a node, applying the function to its strings. */
    private static <E extends Exception> Object transform(final JsonValue node,
                                                          final Function<JsonValue, Object, E> strings) throws E {
        if (node.isString()) {
            return strings.apply(node);
        }
        if (node.isMap()) {
            final Map<String, Object> map = new LinkedHashMap<>();
            for (final String key : node.keys()) {
                map.put(key, transform(node.get(key), strings));
            }
            return map;
        }
        if (node.isList()) {
            final List<Object> list = new ArrayList<>();
            for (final JsonValue element : node) {
                list.add(transform(element, strings));
            }
            return list;
        }
        return node.getObject();
    }

    /**
     * Returns a function compiling a node into an expression; a null node gives {@code null}.
     *
     * @param type the type of the expression's result
     * @param bindings the initial bindings of the expression
     * @param <T> the type of the expression's result
     * @return a function compiling a node into an expression
     */
    public static <T> Function<JsonValue, Expression<T>, JsonValueException> expression(final Class<T> type,
                                                                                      final Bindings bindings) {
        return node -> {
            if (node.isNull()) {
                return null;
            }
            try {
                return Expression.valueOf(scalar(node), type, bindings);
            } catch (ExpressionException e) {
                throw new JsonValueException(node, e);
            }
        };
    }

    /**
     * Returns a function compiling a node into an expression that can be assigned; a null node gives
     * {@code null}.
     *
     * @param type the type of the expression's result
     * @param <T> the type of the expression's result
     * @return a function compiling a node into an expression that can be assigned
     */
    public static <T> Function<JsonValue, LeftValueExpression<T>, JsonValueException> leftValueExpression(
            final Class<T> type) {
        return node -> {
            if (node.isNull()) {
                return null;
            }
            try {
                return LeftValueExpression.valueOf(node.asString(), type);
            } catch (ExpressionException e) {
                throw new JsonValueException(node, e);
            }
        };
    }

    private static String scalar(final JsonValue node) {
        if (node.isMap() || node.isList()) {
            throw new JsonValueException(node, "Expecting a string expression");
        }
        return String.valueOf(node.getObject());
    }

    /**
     * Returns a function reading a JWE encryption method by name (e.g. {@code "A256GCM"}); a null node gives
     * {@code null}.
     *
     * @return a function reading an encryption method
     */
    public static Function<JsonValue, EncryptionMethod, JsonValueException> encryptionMethod() {
        return node -> {
            try {
                return node.isNull() ? null : EncryptionMethod.parseMethod(node.asString());
            } catch (JwtRuntimeException e) {
                throw new JsonValueException(node, e);
            }
        };
    }

    /**
     * Returns a function reading a duration such as {@code "30 minutes"} or {@code "zero"}; a null node gives
     * {@code null}.
     *
     * @return a function reading a duration
     */
    public static Function<JsonValue, java.time.Duration, JsonValueException> javaDuration() {
        return node -> node.isNull() ? null : node.as(JsonValueFunctions.duration()).toJavaDuration();
    }

    /**
     * Returns a function reading a JWT numeric date (seconds since the epoch); a null node gives {@code null}.
     *
     * @return a function reading an instant
     */
    public static Function<JsonValue, Instant, JsonValueException> instant() {
        return node -> node.isNull() ? null : Instant.ofEpochSecond(node.asLong());
    }

    /**
     * Returns a function reading a positive integer; a null node gives {@code null}.
     *
     * @return a function reading a positive integer
     */
    public static Function<JsonValue, Integer, JsonValueException> positiveInteger() {
        return node -> {
            final Integer value = node.asInteger();
            if (value != null && value <= 0) {
                throw new JsonValueException(node, "Expecting a positive integer");
            }
            return value;
        };
    }

    /**
     * Returns a function reading a limited duration: a null node or an unlimited duration (with a warning) gives
     * the default.
     *
     * @param defaultDuration the default duration
     * @return a function reading a limited duration
     */
    public static Function<JsonValue, java.time.Duration, JsonValueException> limitedDuration(
            final Duration defaultDuration) {
        return node -> duration(node, defaultDuration, false);
    }

    /**
     * Returns a function reading a positive limited duration: a null node, or a zero or unlimited duration (with a
     * warning), gives the default.
     *
     * @param defaultDuration the default duration
     * @return a function reading a positive limited duration
     */
    public static Function<JsonValue, java.time.Duration, JsonValueException> positiveLimitedDuration(
            final Duration defaultDuration) {
        return node -> duration(node, defaultDuration, true);
    }

    private static java.time.Duration duration(final JsonValue node, final Duration defaultDuration,
                                               final boolean positive) {
        final Duration duration = node.as(JsonValueFunctions.duration());
        if (duration == null) {
            return defaultDuration.toJavaDuration();
        }
        if (duration.isUnlimited() || (positive && duration.isZero())) {
            logger.warn("[{}] The duration '{}' is not allowed, using the default '{}' instead",
                        node.getPointer(), duration, defaultDuration);
            return defaultDuration.toJavaDuration();
        }
        return duration.toJavaDuration();
    }

    /**
     * Returns the value of an attribute that may still be configured under a deprecated name; using a deprecated
     * name logs a warning.
     *
     * @param config the configuration holding the attribute
     * @param logger the logger of the warning
     * @param name the name of the attribute
     * @param oldNames the deprecated names of the attribute
     * @return the value of the attribute (a null node if it is not set)
     */
    public static JsonValue getWithDeprecation(final JsonValue config, final Logger logger, final String name,
                                               final String... oldNames) {
        if (config.isDefined(name)) {
            return config.get(name);
        }
        for (final String oldName : oldNames) {
            if (config.isDefined(oldName)) {
                warnForDeprecation(config, logger, oldName, name);
                return config.get(oldName);
            }
        }
        return config.get(name);
    }

    /**
     * Logs a warning that the one of two attributes that is set is deprecated in favour of the other.
     *
     * @param config the configuration holding the attributes
     * @param logger the logger of the warning
     * @param name one of the attributes
     * @param otherName the other attribute
     */
    public static void warnForDeprecation(final JsonValue config, final Logger logger, final String name,
                                          final String otherName) {
        final boolean first = config.isDefined(name);
        logger.warn("[{}] '{}' is deprecated, use '{}' instead", config.getPointer(),
                    first ? name : otherName, first ? otherName : name);
    }

    /**
     * Reads a JSON document.
     *
     * @param resource the location of the document
     * @return the document
     * @throws IOException if the document cannot be read or parsed
     */
    public static JsonValue readJson(final URL resource) throws IOException {
        try (InputStream in = resource.openStream()) {
            return json(MAPPER.readValue(in, Object.class));
        }
    }

    /**
     * Returns the field {@code field: {subField: value}}, or {@code null} (which {@link JsonValue#object} skips)
     * if the value is {@code null}.
     *
     * @param field the name of the field
     * @param subField the name of the field of the nested object
     * @param value the value of the field of the nested object
     * @return the field, or {@code null}
     */
    public static Map.Entry<String, Object> fieldIfSubfieldHasValue(final String field, final String subField,
                                                                   final Object value) {
        return value == null ? null : field(field, object(field(subField, value)));
    }
}
