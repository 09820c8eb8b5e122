package org.braledex.openig.heap;

import static java.util.Objects.requireNonNull;
import static org.braledex.json.JsonValue.json;
import static org.braledex.util.Reject.checkNotBlank;

import java.util.Collections;
import java.util.Map;
import java.util.stream.Stream;

import org.braledex.json.JsonValue;

/**
 * Provides a set of default internal declarations to be provided by the Heap when it does not find itself in the
 * configuration.
 *
 * This is a mechanism to provide basic Heaplets to be provided by default in all the profiles. This can be
 * overriden by the configuration of course, and is not meant to be used for high-level objects.
 */
public interface DefaultDeclarationProvider {

    /**
     * Returns the set of default declarations.
     *
     * @return the set of default declarations
     */
    Stream<Declaration> defaultDeclarations();

    /**
     * An heap declaration, including name, associated heaplet and configuration.
     *
     * @param name the heap object name
     * @param heaplet the associated heaplet
     * @param config the heap object configuration
     * @param decorations the heap object decorations
     */
    record Declaration(String name, Heaplet heaplet, JsonValue config, Map<String, JsonValue> decorations) {

        /**
         * Default compact constructor.
         */
        public Declaration {
            // A blank name is rejected, so every declaration can be looked up by a real name.
            checkNotBlank(name);
            // None of the components may be null. The shorter constructors supply empty values
            // instead of null.
            requireNonNull(heaplet);
            requireNonNull(config);
            requireNonNull(decorations);
        }

        /**
         * Constructor when no configuration nor decorations are expected.
         *
         * @param name the heap object name
         * @param heaplet the associated heaplet
         */
        public Declaration(String name, Heaplet heaplet) {
            // An empty JSON object is used rather than null, so heaplets can always read
            // configuration fields without a null check.
            this(name, heaplet, json(Collections.emptyMap()));
        }

        /**
         * Constructor when no decorations are expected.
         *
         * @param name the heap object name
         * @param heaplet the associated heaplet
         * @param config the heap object configuration
         */
        public Declaration(String name, Heaplet heaplet, JsonValue config) {
            // With no decorations, the heap object is created undecorated. The empty map is
            // immutable.
            this(name, heaplet, config, Collections.emptyMap());
        }
    }
}
