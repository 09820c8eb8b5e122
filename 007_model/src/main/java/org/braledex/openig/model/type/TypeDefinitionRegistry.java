/*
 * Holds decorator and component definitions in insertion order and lets callers look them up with
 * predicates, typically built with named. Each lookup streams the same backing list, so find
 * returns the earliest-added match.
 */
package org.braledex.openig.model.type;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * This class represents the set of available type definitions.
 */
public class TypeDefinitionRegistry {

    public static Predicate<ObjectTypeDefinition> named(final String name) {
        Objects.requireNonNull("name");
        return type -> name.equals(type.name);
    }

    /**
     * Duplicates are kept, because the add methods never check whether a definition with the same
     * name is already present.
     */
    private final List<ObjectTypeDefinition> definitions = new ArrayList<>();

    public void add(final DecoratorTypeDefinition type) {
        Objects.requireNonNull(type, "the type cannot be null");
        definitions.add(type);
    }

    public void add(final ComponentTypeDefinition type) {
        Objects.requireNonNull(type, "the type cannot be null");
        definitions.add(type);
    }

    public Stream<ObjectTypeDefinition> select(final Predicate<ObjectTypeDefinition> predicate) {
        return definitions.stream().filter(predicate);
    }

    public Optional<ObjectTypeDefinition> find(final Predicate<ObjectTypeDefinition> predicate) {
        // Returns an empty Optional when nothing matches; when several definitions share a name,
        // the one added first wins.
        return select(predicate).findFirst();
    }

    public Stream<ObjectTypeDefinition> typeDefinitions() {
        return definitions.stream();
    }
}
