package org.braledex.openig.model.type;

import java.util.Objects;

/**
 * Used to declare a String of a given Syntax.
 *
 * @param <S>
 *         the type used to refer to a String with Syntax.
 */
public class StringTypeDefinition<S> extends TypeDefinition {

    private final Syntax<S> syntax;

    public StringTypeDefinition(final Syntax<S> syntax) {
        // The name embeds the syntax name, e.g. URI_SYNTAX gives "String<uri>" and PLAIN_SYNTAX
        // gives "String<plain>".
        super("String<" + Objects.requireNonNull(syntax).name() + ">");
        this.syntax = syntax;
    }

    public Syntax<S> syntax() {
        return syntax;
    }

    @Override
    public <T, C> T accept(final TypeDefinitionVisitor<T, C> visitor, final C context) {
        return visitor.visitStringType(this, context);
    }

    /**
     * Equality rests only on the syntax, so string assignability in TypeDefinitions compares
     * syntaxes. The exact-class check keeps subclasses unequal to this class.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final StringTypeDefinition<?> that = (StringTypeDefinition<?>) o;
        return syntax.equals(that.syntax);
    }

    @Override
    public int hashCode() {
        // Hashes the same single field that equals compares, keeping the two consistent.
        return Objects.hash(syntax);
    }
}
