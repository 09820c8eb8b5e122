/*
 * Supplies shared type constants and factories for choice, list, map, interface, string, union and
 * reference definitions, plus the assignability check behind TypeDefinition.isAssignableTo. That
 * check dispatches twice. First, assignableTo has the base accept a visitor that returns a second
 * visitor tailored to the base kind. Then isAssignableTo has the candidate accept that second
 * visitor, so the answer depends on both kinds. Tailored visitors mostly extend NeverAssignable
 * and override only the candidate kinds that can match, often recursing into item, referenced,
 * decoration, interface or union member types.
 */
package org.braledex.openig.model.type;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.braledex.openig.model.component.Value;
import org.braledex.openig.model.component.Values;
import org.braledex.util.Reject;

/**
 * Provide helper factories to create type definitions.
 */
public final class TypeDefinitions {

    @SuppressWarnings("PMD.UnnecessaryConstructor")
    private TypeDefinitions() {
    }

    /**
     * Plain string type shared by the choice factories below; StringTypeDefinition derives its
     * name, String<plain>, from the syntax name.
     */
    public static final StringTypeDefinition<String> STRING_TYPE = new StringTypeDefinition<>(Syntaxes.PLAIN_SYNTAX);

    public static final BooleanTypeDefinition BOOLEAN_TYPE = BooleanTypeDefinition.INSTANCE;

    public static final NumberTypeDefinition NUMBER_TYPE = NumberTypeDefinition.INSTANCE;

    public static final JsonObjectTypeDefinition JSON_TYPE = JsonObjectTypeDefinition.INSTANCE;

    /**
     * Creates a Choice type.
     *
     * @param constants
     *         the possible values, must not be {@code null}
     *
     * @return a choice type definition
     */
    public static ChoiceTypeDefinition choiceOf(final String name, final String... constants) {
        // Each constant becomes an option whose label and string value are the same text, added in
        // argument order; for example choiceOf("mode", "on", "off") builds a choice named mode
        // whose option on holds the string on and whose option off holds off, all typed
        // STRING_TYPE.
        final ChoiceTypeDefinition.Builder builder = ChoiceTypeDefinition.builder(name, STRING_TYPE);
        for (final String choice : constants) {
            builder.option(choice, Values.string(choice, STRING_TYPE));
        }
        return builder.build();
    }

    /**
     * Creates a Choice type using an enumeration.
     *
     * @param enumClass
     *         the enumeration type
     *
     * @return a choice type definition
     */
    public static <T extends Enum<T>> ChoiceTypeDefinition choiceOf(final Class<T> enumClass) {
        // The choice takes the enum's simple name and gets one option per constant in declaration
        // order, each labelled and valued by the constant's name(); for an enum Level { LOW, HIGH
        // } the result is a choice named Level with options LOW and HIGH as plain strings,
        // ignoring any toString overrides.
        final ChoiceTypeDefinition.Builder builder = ChoiceTypeDefinition.builder(enumClass.getSimpleName(),
                                                                                  STRING_TYPE);
        for (final T enumValue : enumClass.getEnumConstants()) {
            builder.option(enumValue.name(), Values.string(enumValue.name(), STRING_TYPE));
        }
        return builder.build();
    }

    /**
     * Choices with multiple type made of provided parameters.
     *
     * @param name
     *         the name of the resulting type definition
     * @param typeDefinition
     *         all options must be of provided type definition
     * @param optionOne
     *         first option
     * @param valueOne
     *         first value
     * @param optionTwo
     *         second option
     * @param valueTwo
     *         second value
     * @param <T>
     *         the inner types of {@code valueOne} and {@code  valueTwo}
     *
     * @return a type definition
     */
    public static <T extends Value> ChoiceTypeDefinition choiceOf(final String name, final TypeDefinition typeDefinition,
                                                                  final String optionOne, final T valueOne,
                                                                  final String optionTwo, final T valueTwo) {
        // Builds exactly two options in the given order; the shared type parameter T only forces
        // both values to the same Value subtype at compile time.
        return ChoiceTypeDefinition.builder(name, typeDefinition)
                                   .option(optionOne, valueOne) //
                                   .option(optionTwo, valueTwo) //
                                   .build();
    }


    /**
     * Create a list of items of the same type.
     *
     * @param itemType
     *         the type of list items
     *
     * @return the corresponding type definition
     */
    public static ListTypeDefinition listOf(final TypeDefinition itemType) {
        return new ListTypeDefinition(itemType);
    }

    /**
     * Create a map type definition. The key type is a String.
     *
     * @param valueType
     *         the value type bound to the keys.
     *
     * @return the map type definition
     */
    public static MapTypeDefinition mapOf(final TypeDefinition valueType) {
        return new MapTypeDefinition(valueType);
    }

    /**
     * Creates an interface type def for the given interface.
     *
     * @param itf
     *         the interface to generate type definition
     *
     * @return a valid type def
     */
    public static InterfaceTypeDefinition interfaceOf(final Class<?> itf) {
        // The null and interface checks run before any recursion, and getInterfaces of an
        // interface returns only interfaces, so every recursive call below also receives an
        // interface.
        Reject.ifNull(itf, "interface cannot be null");
        Reject.unless(itf.isInterface(), "type must be an interface");

        // Each directly extended interface is converted recursively, so the result holds the whole
        // super-interface tree; for interface C extends A, B the definition C gets children A and
        // B, each carrying its own parents. An ancestor reached along two paths is built twice as
        // separate objects.
        final List<InterfaceTypeDefinition> definitions = Arrays.stream(itf.getInterfaces())
                                                                .map(TypeDefinitions::interfaceOf)
                                                                .collect(Collectors.toList());

        // Only the simple name is used, so interfaces with the same simple name in different
        // packages yield definitions with the same name.
        return new InterfaceTypeDefinition(itf.getSimpleName(), definitions);
    }

    @SuppressWarnings("SameParameterValue")
    public static <S> StringTypeDefinition<S> stringOf(final Syntax<S> syntax) {
        return new StringTypeDefinition<>(syntax);
    }

    /**
     * Create a union of multiple types definitions.
     *
     * @param typeDefinitions
     *         the different types serving as base of an union.
     *
     * @return A valid union type definition.
     */
    public static UnionTypeDefinition unionOf(final TypeDefinition... typeDefinitions) {
        // List.of copies the varargs and throws NullPointerException on a null element; the
        // UnionTypeDefinition constructor then rejects fewer than two members.
        return new UnionTypeDefinition(List.of(typeDefinitions));
    }

    /**
     * Create a visitor than can test the "assignability" of a given type definition to the provided base one.
     *
     * @param base
     *         the type to which the "assignable" visitor has to be created.
     *
     * @return A visitor that answers whether the visited type def is assignable.
     */
    public static TypeDefinitionVisitor<Boolean, Void> assignableTo(final TypeDefinition base) {
        // The outer visitor's result is not a Boolean but a second visitor: each method here
        // receives the base and returns the checker for candidates, which isAssignableTo then has
        // the candidate accept.
        return base.accept(new TypeDefinitionVisitor<TypeDefinitionVisitor<Boolean, Void>, Void>() {

            @Override
            public TypeDefinitionVisitor<Boolean, Void> visitBooleanType(final BooleanTypeDefinition type,
                                                                         final Void context) {
                return null;
            }

            @Override
            public TypeDefinitionVisitor<Boolean, Void> visitStringType(final StringTypeDefinition<?> type,
                                                                        final Void context) {
                // A string base matches only a string candidate that equals it, which
                // StringTypeDefinition.equals decides by exact class and syntax equality.
                return new NeverAssignable() {
                    @Override
                    public Boolean visitStringType(final StringTypeDefinition<?> other, final Void context) {
                        return type.equals(other);
                    }
                };
            }

            @Override
            public TypeDefinitionVisitor<Boolean, Void> visitNumberType(final NumberTypeDefinition type,
                                                                        final Void context) {
                return null;
            }

            @Override
            public TypeDefinitionVisitor<Boolean, Void> visitChoiceType(final ChoiceTypeDefinition type,
                                                                        final Void context) {
                return null;
            }

            @Override
            public TypeDefinitionVisitor<Boolean, Void> visitListType(final ListTypeDefinition type,
                                                                      final Void context) {
                // Lists are covariant in their item type: a candidate list is assignable when its
                // item type is assignable to the base's item type; for example a list of
                // String<plain> is assignable to a list of RootTypeDefinition.INSTANCE, because
                // the root base answers true for any item.
                return new NeverAssignable() {
                    @Override
                    public Boolean visitListType(final ListTypeDefinition other, final Void context) {
                        return other.itemType().isAssignableTo(type.itemType());
                    }
                };
            }

            @Override
            public TypeDefinitionVisitor<Boolean, Void> visitMapType(final MapTypeDefinition type, final Void context) {
                return null;
            }

            @Override
            public TypeDefinitionVisitor<Boolean, Void> visitReferenceType(final ReferenceTypeDefinition type,
                                                                           final Void context) {
                // References follow the same rule as lists, comparing the referenced types
                // recursively.
                return new NeverAssignable() {
                    @Override
                    public Boolean visitReferenceType(final ReferenceTypeDefinition other, final Void context) {
                        return other.reference().isAssignableTo(type.reference());
                    }
                };
            }

            @Override
            public TypeDefinitionVisitor<Boolean, Void> visitDecoratorType(final DecoratorTypeDefinition type,
                                                                           final Void context) {
                // Decorators are compared by decoration type only, recursively; their interfaces
                // play no part when the base is a decorator.
                return new NeverAssignable() {
                    @Override
                    public Boolean visitDecoratorType(final DecoratorTypeDefinition other, final Void context) {
                        return other.decorationType().isAssignableTo(type.decorationType());
                    }
                };
            }

            @Override
            public TypeDefinitionVisitor<Boolean, Void> visitInterfaceType(final InterfaceTypeDefinition right,
                                                                           final Void context) {
                // An interface base accepts components and decorators that have an interface
                // assignable to it, and interfaces that equal it or extend one that does, so the
                // check walks up the hierarchy. Trace: with C extends A, C.isAssignableTo(A)
                // visits C, finds C unequal to A, then tests A.isAssignableTo(A), which returns
                // true on equality.
                return new NeverAssignable() {
                    @Override
                    public Boolean visitComponentType(final ComponentTypeDefinition left, final Void context) {
                        return left.interfaces().stream().anyMatch(itf -> itf.isAssignableTo(right));
                    }

                    @Override
                    public Boolean visitDecoratorType(final DecoratorTypeDefinition left, final Void context) {
                        return left.interfaces().stream().anyMatch(itf -> itf.isAssignableTo(right));
                    }

                    @Override
                    public Boolean visitInterfaceType(final InterfaceTypeDefinition left, final Void context) {
                        if (left.equals(right)) {
                            return true;
                        }
                        return left.interfaces().stream().anyMatch(itf -> itf.isAssignableTo(right));
                    }
                };
            }

            @Override
            public TypeDefinitionVisitor<Boolean, Void> visitRootType(final RootTypeDefinition right,
                                                                      final Void context) {
                // The root type accepts every candidate kind, matching the role of Object.
                return new AlwaysAssignable();
            }

            @Override
            public TypeDefinitionVisitor<Boolean, Void> visitComponentType(final ComponentTypeDefinition right,
                                                                           final Void context) {
                // A component base matches only an equal component; an interface candidate counts
                // when one of the base component's own interfaces is assignable to that interface.
                return new NeverAssignable() {
                    @Override
                    public Boolean visitComponentType(final ComponentTypeDefinition left, final Void context) {
                        return left.equals(right);
                    }

                    @Override
                    public Boolean visitInterfaceType(final InterfaceTypeDefinition left, final Void context) {
                        return right.interfaces().stream().anyMatch(itf -> itf.isAssignableTo(left));
                    }
                };
            }

            @Override
            public TypeDefinitionVisitor<Boolean, Void> visitStructType(final StructTypeDefinition right,
                                                                        final Void context) {
                // Structs match only a struct that equals the base.
                return new NeverAssignable() {
                    @Override
                    public Boolean visitStructType(final StructTypeDefinition left, final Void context) {
                        return left.equals(right);
                    }
                };
            }

            @Override
            public TypeDefinitionVisitor<Boolean, Void> visitJsonObjectType(JsonObjectTypeDefinition type,
                                                                            final Void context) {
                return null;
            }

            @Override
            public TypeDefinitionVisitor<Boolean, Void> visitUnionType(final UnionTypeDefinition right,
                                                                       final Void context) {
                // A union base accepts only union candidates, so a single member type on its own
                // is never assignable to a union.
                return new NeverAssignable() {
                    @Override
                    public Boolean visitUnionType(UnionTypeDefinition left, final Void context) {
                        List<TypeDefinition> leftList = left.unionTypes();
                        List<TypeDefinition> rightList = right.unionTypes();

                        // Both unions must have the same size, and every left type needs an assignable right type.
                        if (leftList.size() != rightList.size()) {
                            return false;
                        }

                        for (TypeDefinition leftTD : leftList) {
                            // Matching is not one-to-one: several left members may use the same
                            // right member, so Union<A, C> is assignable to Union<A, B> when C is
                            // assignable to B, and equal sizes are still required even though a
                            // right member may then go unused.
                            boolean assignablePresent = rightList.stream()
                                                                 .anyMatch(rightTD -> leftTD.isAssignableTo(rightTD));
                            if (!assignablePresent) {
                                return false;
                            }
                        }
                        return true;
                    }
                };
            }
        }, null);
    }

    /**
     * Create a reference type def based on another type def.
     *
     * @param type
     *         the type on which the reference is based.
     *
     * @return the created reference.
     */
    public static ReferenceTypeDefinition refTo(final TypeDefinition type) {
        return new ReferenceTypeDefinition(type);
    }

    /**
     * A {@link TypeDefinitionVisitor visitor} that return a {@code false} value by default. This kind of visitor is
     * handy when we want to test the "assignability" of a definition in particular cases; any case that is not
     * overridden returns {@code false}.
     */
    private static class NeverAssignable implements TypeDefinitionVisitor<Boolean, Void> {

        @Override
        public Boolean visitBooleanType(final BooleanTypeDefinition type, final Void context) {
            return false;
        }

        @Override
        public Boolean visitStringType(final StringTypeDefinition<?> type, final Void context) {
            return false;
        }

        @Override
        public Boolean visitNumberType(final NumberTypeDefinition type, final Void context) {
            return false;
        }

        @Override
        public Boolean visitChoiceType(final ChoiceTypeDefinition type, final Void context) {
            return false;
        }

        @Override
        public Boolean visitListType(final ListTypeDefinition type, final Void context) {
            return false;
        }

        @Override
        public Boolean visitMapType(final MapTypeDefinition type, final Void context) {
            return false;
        }

        @Override
        public Boolean visitReferenceType(final ReferenceTypeDefinition type, final Void context) {
            return false;
        }

        @Override
        public Boolean visitDecoratorType(final DecoratorTypeDefinition type, final Void context) {
            return false;
        }

        @Override
        public Boolean visitInterfaceType(final InterfaceTypeDefinition type, final Void context) {
            return false;
        }

        @Override
        public Boolean visitRootType(final RootTypeDefinition type, final Void context) {
            return false;
        }

        @Override
        public Boolean visitComponentType(final ComponentTypeDefinition type, final Void context) {
            return false;
        }

        @Override
        public Boolean visitStructType(final StructTypeDefinition type, final Void context) {
            return false;
        }

        @Override
        public Boolean visitJsonObjectType(JsonObjectTypeDefinition type, final Void context) {
            return false;
        }

        /**
         * Because only the union base overrides this, a union candidate is assignable to a union
         * or to the root type, and no other base answers true for it.
         */
        @Override
        public Boolean visitUnionType(final UnionTypeDefinition type, final Void context) {
            return false;
        }
    }

    /**
     * The opposite of {@link NeverAssignable}, this visitor will return the {@code true} value.
     */
    private static class AlwaysAssignable implements TypeDefinitionVisitor<Boolean, Void> {

        /**
         * Ignores the candidate entirely; this is the checker returned for the root base.
         */
        @Override
        public Boolean visitBooleanType(final BooleanTypeDefinition type, final Void context) {
            return true;
        }

        @Override
        public Boolean visitStringType(final StringTypeDefinition<?> type, final Void context) {
            return true;
        }

        @Override
        public Boolean visitNumberType(final NumberTypeDefinition type, final Void context) {
            return true;
        }

        @Override
        public Boolean visitChoiceType(final ChoiceTypeDefinition type, final Void context) {
            return true;
        }

        @Override
        public Boolean visitListType(final ListTypeDefinition type, final Void context) {
            return true;
        }

        @Override
        public Boolean visitMapType(final MapTypeDefinition type, final Void context) {
            return true;
        }

        @Override
        public Boolean visitReferenceType(final ReferenceTypeDefinition type, final Void context) {
            return true;
        }

        @Override
        public Boolean visitDecoratorType(final DecoratorTypeDefinition type, final Void context) {
            return true;
        }

        @Override
        public Boolean visitInterfaceType(final InterfaceTypeDefinition type, final Void context) {
            return true;
        }

        @Override
        public Boolean visitRootType(final RootTypeDefinition type, final Void context) {
            return true;
        }

        @Override
        public Boolean visitComponentType(final ComponentTypeDefinition type, final Void context) {
            return true;
        }

        @Override
        public Boolean visitStructType(final StructTypeDefinition type, final Void context) {
            return true;
        }

        @Override
        public Boolean visitJsonObjectType(JsonObjectTypeDefinition type, final Void context) {
            return true;
        }

        @Override
        public Boolean visitUnionType(final UnionTypeDefinition type, final Void context) {
            return true;
        }
    }
}
