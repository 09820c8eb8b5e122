package org.braledex.openig.model.type;

import java.util.Objects;

/**
 * Describes how the String values of a {@link StringTypeDefinition} are read and written.
 *
 * <p>Two syntaxes are equal when they have the same name.</p>
 *
 * @param <S>
 *         the type a value of this syntax is coerced to
 */
public abstract class Syntax<S> {

    private final String name;

    /**
     * Creates a syntax with the given name.
     *
     * @param name
     *         the syntax name, e.g. "uri"
     */
    protected Syntax(final String name) {
        this.name = Objects.requireNonNull(name);
    }

    /**
     * Returns the name of this syntax.
     *
     * @return the name of this syntax
     */
    public String name() {
        return name;
    }

    /**
     * Reads the given String as a value of this syntax.
     *
     * @param value
     *         the String to read
     * @return the value it stands for
     * @throws SyntaxException
     *         if the String does not follow this syntax
     */
    public abstract S coerce(String value) throws SyntaxException;

    /**
     * Writes the given value as a String of this syntax.
     *
     * @param value
     *         the value to write
     * @return its String form
     */
    public String serialize(final S value) {
        return String.valueOf(value);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        return o instanceof Syntax && name.equals(((Syntax<?>) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
