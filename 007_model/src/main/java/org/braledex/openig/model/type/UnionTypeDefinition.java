/*
 * Type whose value may be any of two or more member types, kept as an immutable copy. Its name
 * joins member names in order, so members named A and B give Union<A, B>.
 */
package org.braledex.openig.model.type;

import java.util.List;
import java.util.stream.Collectors;

import org.braledex.util.Reject;

/**
 * Models the union of multiple different type definitions.
 */
public class UnionTypeDefinition extends TypeDefinition {

    private final List<TypeDefinition> unionTypes;

    UnionTypeDefinition(final List<TypeDefinition> unionTypes) {
        super("Union<" + toString(unionTypes) + ">");
        Reject.ifNull(unionTypes, "The union types cannot be null");
        // Fewer than two members are rejected, so a union always offers a real choice between
        // types.
        Reject.ifTrue(unionTypes.size() < 2, "Cannot create a UnionType with less than 2 arguments");

        // List.copyOf isolates the union from later changes to the caller's list and rejects null
        // members.
        this.unionTypes = List.copyOf(unionTypes);
    }

    private static String toString(List<TypeDefinition> typeDefinitions) {
        return typeDefinitions.stream()
                              .map(TypeDefinition::name)
                              .collect(Collectors.joining(", "));
    }

    public List<TypeDefinition> unionTypes() {
        return unionTypes;
    }

    @Override
    public <T, C> T accept(final TypeDefinitionVisitor<T, C> visitor, final C context) {
        return visitor.visitUnionType(this, context);
    }
}
