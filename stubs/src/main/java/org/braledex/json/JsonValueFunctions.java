// Stand-in for the outside JSON library: ready-made conversions of JSON nodes, for JsonValue.as(...).
package org.braledex.json;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.braledex.util.Function;
import org.braledex.util.time.Duration;

/**
 * Functions converting a {@link JsonValue}; each gives {@code null} for a null node and throws a
 * {@link JsonValueException} naming the node for a wrong value.
 */
public final class JsonValueFunctions {

    private JsonValueFunctions() {
    }

    /**
     * Returns the node itself.
     *
     * @return the function
     */
    public static Function<JsonValue, JsonValue, JsonValueException> identity() {
        return value -> value;
    }

    /**
     * Reads a string as the constant of an enum with that name, ignoring case.
     *
     * @param type the enum type
     * @param <T> the enum type
     * @return the function
     */
    public static <T extends Enum<T>> Function<JsonValue, T, JsonValueException> enumConstant(final Class<T> type) {
        return value -> {
            String name = value.asString();
            if (name == null) {
                return null;
            }
            for (T constant : type.getEnumConstants()) {
                if (constant.name().equalsIgnoreCase(name.trim())) {
                    return constant;
                }
            }
            throw new JsonValueException(value, "Expecting one of " + Arrays.toString(type.getEnumConstants()));
        };
    }

    /**
     * Reads a string such as {@code "30 seconds"} as a {@link Duration}.
     *
     * @return the function
     */
    public static Function<JsonValue, Duration, JsonValueException> duration() {
        return value -> {
            String text = value.asString();
            try {
                return text == null ? null : Duration.duration(text);
            } catch (IllegalArgumentException e) {
                throw new JsonValueException(value, e);
            }
        };
    }

    /**
     * Reads an ISO-8601 date-time string with an offset, such as {@code 2024-01-31T10:15:30Z}, as an instant.
     *
     * @return the function
     */
    public static Function<JsonValue, Instant, JsonValueException> instant() {
        return value -> {
            String text = value.asString();
            try {
                return text == null ? null : Instant.from(DateTimeFormatter.ISO_OFFSET_DATE_TIME.parse(text));
            } catch (DateTimeParseException e) {
                throw new JsonValueException(value, e);
            }
        };
    }

    /**
     * Reads a string as a file path.
     *
     * @return the function
     */
    public static Function<JsonValue, File, JsonValueException> file() {
        return value -> {
            String text = value.asString();
            return text == null ? null : new File(text);
        };
    }

    /**
     * Reads a string as a URI.
     *
     * @return the function
     */
    public static Function<JsonValue, URI, JsonValueException> uri() {
        return value -> {
            String text = value.asString();
            try {
                return text == null ? null : new URI(text);
            } catch (URISyntaxException e) {
                throw new JsonValueException(value, e);
            }
        };
    }

    /**
     * Reads a string as a charset name.
     *
     * @return the function
     */
    public static Function<JsonValue, Charset, JsonValueException> charset() {
        return value -> {
            String text = value.asString();
            try {
                return text == null ? null : Charset.forName(text);
            } catch (IllegalArgumentException e) {
                throw new JsonValueException(value, e);
            }
        };
    }

    /**
     * Reads a string as a regular expression.
     *
     * @return the function
     */
    public static Function<JsonValue, Pattern, JsonValueException> pattern() {
        return value -> {
            String text = value.asString();
            try {
                return text == null ? null : Pattern.compile(text);
            } catch (PatternSyntaxException e) {
                throw new JsonValueException(value, e);
            }
        };
    }

    /**
     * Applies a function to each element of a list.
     *
     * @param function the function for the elements
     * @param <T> the type of the elements
     * @param <E> the exception the function may throw
     * @return the function giving the list of results
     */
    public static <T, E extends Exception> Function<JsonValue, List<T>, E> listOf(
            final Function<JsonValue, T, E> function) {
        return value -> value.isNull() ? null : collect(value.expect(List.class), function, new ArrayList<>());
    }

    /**
     * Applies a function to each element of a list (or other collection), into a set keeping their order.
     *
     * @param function the function for the elements
     * @param <T> the type of the elements
     * @param <E> the exception the function may throw
     * @return the function giving the set of results
     */
    public static <T, E extends Exception> Function<JsonValue, Set<T>, E> setOf(
            final Function<JsonValue, T, E> function) {
        return value -> value.isNull()
                ? null
                : collect(value.expect(Collection.class), function, new LinkedHashSet<>());
    }

    /**
     * Checks that each element of a list (or other collection) is of a type, into a set keeping their order.
     *
     * @param type the type of the elements
     * @param <T> the type of the elements
     * @return the function giving the set
     */
    public static <T> Function<JsonValue, Set<T>, JsonValueException> setOf(final Class<T> type) {
        return setOf(element -> type.cast(element.expect(type).getObject()));
    }

    /**
     * Applies a function unless the node is null.
     *
     * @param function the function
     * @param <T> the type of the result
     * @param <E> the exception the function may throw
     * @return the function giving the result, or empty for a null node
     */
    public static <T, E extends Exception> Function<JsonValue, Optional<T>, E> optionalOf(
            final Function<JsonValue, T, E> function) {
        return value -> value.isNull() ? Optional.empty() : Optional.ofNullable(function.apply(value));
    }

    private static <T, E extends Exception, C extends Collection<T>> C collect(
            final JsonValue value, final Function<JsonValue, T, E> function, final C results) throws E {
        for (JsonValue element : value) {
            results.add(function.apply(element));
        }
        return results;
    }
}
