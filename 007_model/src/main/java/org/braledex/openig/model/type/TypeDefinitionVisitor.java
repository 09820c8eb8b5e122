package org.braledex.openig.model.type;

/**
 * The common representation of a visitor in a visitor pattern.
 *
 * @param <T> the return type of the visitor.
 * @param <C> the context type of the visitor.
 */
public interface TypeDefinitionVisitor<T, C> {

    /**
     * One method per concrete type definition. Adding a kind requires a method here and matching
     * cases in NeverAssignable, AlwaysAssignable and the visitor in TypeDefinitions.assignableTo.
     */
    T visitBooleanType(BooleanTypeDefinition type, C context);

    T visitStringType(StringTypeDefinition<?> type, C context);

    T visitNumberType(NumberTypeDefinition type, C context);

    T visitChoiceType(ChoiceTypeDefinition type, C context);

    T visitListType(ListTypeDefinition type, C context);

    T visitMapType(MapTypeDefinition type, C context);

    T visitReferenceType(ReferenceTypeDefinition type, C context);

    T visitDecoratorType(DecoratorTypeDefinition type, C context);

    T visitInterfaceType(InterfaceTypeDefinition type, C context);

    T visitRootType(RootTypeDefinition type, C context);

    T visitComponentType(ComponentTypeDefinition type, C context);

    T visitStructType(StructTypeDefinition type, C context);

    T visitJsonObjectType(JsonObjectTypeDefinition type, C context);

    T visitUnionType(UnionTypeDefinition type, C context);
}
