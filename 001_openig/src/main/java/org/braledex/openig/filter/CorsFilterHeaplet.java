/*
 * Builds a CorsFilter from heap configuration. Each entry of the required "policies" array becomes
 * a CorsPolicy, and a request's origin is matched against those policies in list order. Every
 * policy attribute is first evaluated against the heap properties and then validated. Origins,
 * methods and headers each accept either the single string "*" or an array of strings; anything
 * else raises a JsonValueException while the heap object is being created. Accepted headers are
 * compared without regard to case, and an optional failureHandler heap reference replaces the
 * default FORBIDDEN handler.
 */
package org.braledex.openig.filter;

import static org.braledex.json.JsonValueFunctions.listOf;
import static org.braledex.json.JsonValueFunctions.setOf;
import static org.braledex.openig.handler.Handlers.FORBIDDEN;
import static org.braledex.openig.util.JsonValues.evaluated;
import static org.braledex.openig.util.JsonValues.getWithDeprecation;
import static org.braledex.openig.util.JsonValues.javaDuration;
import static org.braledex.openig.util.JsonValues.optional;
import static org.braledex.openig.util.JsonValues.optionalOf;
import static org.braledex.openig.util.JsonValues.requiredHeapObject;
import static org.braledex.openig.util.JsonValues.streamOf;
import static org.braledex.util.LambdaExceptionUtils.rethrowFunction;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;

import org.braledex.http.Handler;
import org.braledex.http.filter.cors.CorsFilter;
import org.braledex.http.filter.cors.CorsPolicy;
import org.braledex.http.filter.cors.CorsPolicy.Builder;
import org.braledex.http.filter.cors.CorsPolicyProvider;
import org.braledex.json.JsonValue;
import org.braledex.json.JsonValueException;
import org.braledex.openig.el.Bindings;
import org.braledex.openig.heap.GenericHeaplet;
import org.braledex.openig.heap.HeapException;
import org.braledex.openig.model.type.service.NoTypeInfo;
import org.braledex.util.Function;
import org.braledex.util.annotations.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NoTypeInfo
public class CorsFilterHeaplet extends GenericHeaplet {

    private static final Logger logger = LoggerFactory.getLogger(CorsFilterHeaplet.class);

    private static final String WILDCARD = "*";
    /**
     * Error texts shared by the origin, method and header parsers, so a bad value reads the same
     * whichever attribute it came from.
     */
    private static final String ONLY_WILDCARD = "Only '*' is accepted when a simple String is used";
    private static final String ONLY_WILDCARD_AND_ARRAY_OF_STRING = "Only String and array of String are accepted";

    @Override
    public Object create() throws HeapException {
        // A missing or non-array "policies" value fails here. An empty array is accepted and
        // leaves the provider with no policy to match.
        List<CorsPolicy> policies = config.get("policies").required().expect(List.class)
                                          .as(listOf(corsPolicy(heap.getProperties())));

        // Resolved as a heap object of type Handler only when configured; otherwise FORBIDDEN is
        // handed to the filter.
        Handler failureHandler = config.get("failureHandler")
                                       .as(optional())
                                       .map(rethrowFunction(value -> value.as(requiredHeapObject(heap, Handler.class))))
                                       .orElse(FORBIDDEN);

        return new CorsFilter(provider(policies), failureHandler);
    }

    private static CorsPolicyProvider provider(List<CorsPolicy> policies) {
        // Returns the first policy whose origin test passes, so earlier policies win when several
        // accept the same origin. Returns Optional.empty() when none does.
        return (context, origin) -> policies.stream().filter(policy -> policy.acceptOrigin(origin)).findFirst();
    }

    @VisibleForTesting
    static Function<JsonValue, CorsPolicy, JsonValueException> corsPolicy(Bindings bindings) {
        // Each policy node is mapped with a fresh builder. A validation failure in any attribute
        // aborts the whole list conversion with a JsonValueException.
        return node -> {
            CorsPolicy.Builder builder = CorsPolicy.builder();

            // evaluate node
            JsonValue acceptedOrigins =
                    getWithDeprecation(node, logger, "acceptedOrigins", "origins").as(evaluated(bindings));

            // Origins are mandatory: a policy without them fails before any other attribute is
            // read.
            acceptOrigins(acceptedOrigins.required(), builder);

            JsonValue acceptedMethods = node.get("acceptedMethods").as(evaluated(bindings));
            // Methods are optional. When they are absent, no method predicate is set on the
            // builder here.
            acceptedMethods.as(optional())
                           .map(rethrowFunction(acceptedMethodsPredicate()))
                           .ifPresent(builder::acceptMethods);
            JsonValue acceptedHeaders = node.get("acceptedHeaders").as(evaluated(bindings));
            // When given, the header predicate tests the whole set of requested headers rather
            // than one name at a time.
            acceptedHeaders.as(optional()).map(rethrowFunction(acceptedHeadersPredicate()))
                           .ifPresent(builder::acceptHeaders);

            node.get("exposedHeaders").as(evaluated(bindings))
                .expect(Collection.class).as(optionalOf(setOf(String.class)))
                .ifPresent(exposed -> exposed.forEach(builder::exposedHeader));

            // maxAge is converted to a java.time duration. When it is absent, no max age is set on
            // the builder.
            node.get("maxAge").as(evaluated(bindings))
                .as(optionalOf(javaDuration()))
                .ifPresent(builder::maxAge);

            // Credentials stay disallowed unless the evaluated value is true; an absent value
            // yields false.
            Boolean allowCredentials = node.get("allowCredentials")
                                           .as(evaluated(bindings))
                                           .defaultTo(false)
                                           .asBoolean();
            builder.allowCredentials(allowCredentials);
            return builder.build();
        };
    }

    @VisibleForTesting
    static void acceptOrigins(JsonValue value, CorsPolicy.Builder builder) {
        // A lone string is accepted only as "*", which registers Builder.any(). A single origin
        // written as a plain string is rejected, so one origin must still be given as a
        // one-element array.
        if (value.isString()) {
            if (!WILDCARD.equals(value.asString())) {
                throw new JsonValueException(value, ONLY_WILDCARD);
            }
            builder.acceptOrigin(Builder.any());
        } else if (value.isCollection()) {
            // Each array element is read as a string and registered as one accepted origin, in
            // array order.
            value.as(streamOf(JsonValue::asString)).forEach(builder::acceptedOrigin);
        } else {
            throw new JsonValueException(value, ONLY_WILDCARD_AND_ARRAY_OF_STRING);
        }
    }

    private static Function<JsonValue, Predicate<String>, RuntimeException> acceptedMethodsPredicate() {
        return value -> {
            if (value.isString()) {
                if (WILDCARD.equals(value.asString())) {
                    return Builder.any();
                }
                throw new JsonValueException(value, ONLY_WILDCARD);
            } else if (value.isCollection()) {
                // Method names are matched by membership in the configured set.
                return anyOf(value.as(setOf(String.class)));
            } else {
                throw new JsonValueException(value, ONLY_WILDCARD_AND_ARRAY_OF_STRING);
            }
        };
    }

    private static Function<JsonValue, Predicate<Set<String>>, RuntimeException> acceptedHeadersPredicate() {
        return value -> {
            if (value.isString()) {
                if (WILDCARD.equals(value.asString())) {
                    return Builder.any();
                }
                throw new JsonValueException(value, ONLY_WILDCARD);
            } else if (value.isCollection()) {
                // For ["X-Custom"], a request asking for "x-custom" is tested against a copy that
                // compares ignoring case, so the membership check still finds it.
                return allHeadersContainedIn(value.as(setOf(String.class)));
            } else {
                throw new JsonValueException(value, ONLY_WILDCARD_AND_ARRAY_OF_STRING);
            }
        };
    }

    private static Predicate<String> anyOf(Set<String> methods) {
        return methods::contains;
    }

    private static Predicate<Set<String>> allHeadersContainedIn(Set<String> headers) {
        return Builder.containedIn(caseInsensitiveSet(headers));
    }

    // Copies the headers into a set that compares them ignoring case
    private static TreeSet<String> caseInsensitiveSet(Set<String> headers) {
        TreeSet<String> insensitive = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        insensitive.addAll(headers);
        return insensitive;
    }
}
