package org.braledex.openig.types;

import java.net.URI;

import org.braledex.openig.el.Expression;
import org.braledex.openig.el.ExpressionException;
import org.braledex.openig.model.type.StringTypeDefinition;
import org.braledex.openig.model.type.Syntax;
import org.braledex.openig.model.type.SyntaxException;
import org.braledex.openig.model.type.Syntaxes;
import org.braledex.openig.tools.am.Realm;
import org.braledex.openig.tools.am.Version;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.Secret;
import org.braledex.util.Reject;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.time.Duration;

/** Exports the types defined by OpenIG. */
public final class TypeDefinitions {

    private TypeDefinitions() {
    }

    /** Type definitions for {@link Duration}. */
    public static final StringTypeDefinition<Duration> DURATION_TYPE = org.braledex.openig.model.type.TypeDefinitions.stringOf(Syntaxes.DURATION_SYNTAX);

    /** Type definitions for {@link java.net.URI}. */
    public static final StringTypeDefinition<URI> URI_TYPE = org.braledex.openig.model.type.TypeDefinitions.stringOf(Syntaxes.URI_SYNTAX);

    /** Syntax for {@link Version}. */
    public static final Syntax<Version> PRODUCT_VERSION_SYNTAX = new Syntax<Version>("product_version") {
        @Override
        public Version coerce(String value) throws SyntaxException {
            // Version.of reports malformed input with IllegalArgumentException. It is rethrown as
            // SyntaxException with the cause kept, so callers only handle the checked failure.
            try {
                return Version.of(value);
            } catch (IllegalArgumentException exception) {
                throw new SyntaxException("The value cannot be coerced to a valid version", exception);
            }
        }
    };

    /** Type definitions for {@link Version}. */
    public static final StringTypeDefinition<Version> PRODUCT_VERSION_TYPE =
            new StringTypeDefinition<>(PRODUCT_VERSION_SYNTAX);

    /** Syntax for {@link Realm}. */
    public static final Syntax<Realm> REALM_SYNTAX = new Syntax<Realm>("realm") {
        @Override
        public Realm coerce(String value) throws SyntaxException {
            try {
                return Realm.parseRealm(value);
            } catch (IllegalArgumentException exception) {
                throw new SyntaxException("The value cannot be coerced to a valid realm", exception);
            }
        }

        // Only the realm's name is written out.
        @Override
        public String serialize(Realm value) {
            return value.getName();
        }

    };

    /** Type definitions for {@link Realm}. */
    public static final StringTypeDefinition<Realm> REALM_TYPE =
            new StringTypeDefinition<>(REALM_SYNTAX);

    /**
     * Returns the {@literal type definition} for {@link Expression} of {@literal type} Strings and of the specified expression {@code type}.
     *
     * @param <T>
     *         the expression type
     * @param type
     *         the expression type
     * @return the {@literal type definition} for {@link Expression} of {@literal type} String
     * and expression {@code type}
     */
    public static <T> StringTypeDefinition<Expression<T>> expressionOf(Class<T> type) {
        return org.braledex.openig.model.type.TypeDefinitions.stringOf(expressionSyntaxOf(type));
    }

    /**
     * Returns the {@link Syntax} for {@link Expression} of {@literal type} String and the specified expression
     * {@code type}.
     *
     * @param <T>
     *         the expression type
     * @param type
     *         the expression type
     * @return the {@link Syntax} of {@link Expression} of {@literal type} String
     * and expression {@code type}
     */
    public static <T> Syntax<Expression<T>> expressionSyntaxOf(Class<T> type) {
        // Checked before type.getName() is called below, so a null type fails with this message
        // rather than a bare NullPointerException.
        Reject.ifNull(type, "the expression type cannot be null");
        // Each call builds a new Syntax. The name embeds the class name: Boolean.class gives
        // "expression-of-java.lang.Boolean".
        return new Syntax<Expression<T>>("expression-of-" + type.getName()) {
            @Override
            public Expression<T> coerce(String value) throws SyntaxException {
                try {
                    return Expression.valueOf(value, type);
                } catch (ExpressionException e) {
                    // name() supplies the generated name, for example
                    // "expression-of-java.lang.Boolean".
                    throw new SyntaxException("invalid format for " + name(), e);
                }
            }
        };
    }

    /**
     * Returns the {@literal type definition} for {@link Purpose} of {@literal type} Strings and of the specified
     * {@literal Secret type}.
     *
     * @param <T>
     *         The type of the secret
     * @param type
     *         The type of the secret
     * @return the {@literal type definition} for {@link Purpose} of {@literal type} String
     */
    public static <T extends Secret> StringTypeDefinition<Purpose<T>> purposeOf(Class<T> type) {
        return org.braledex.openig.model.type.TypeDefinitions.stringOf(purposeSyntaxOf(type));
    }

    /**
     * Package-private and exposed for tests. purposeOf is the public entry point.
     */
    @VisibleForTesting
    static <T extends Secret> Syntax<Purpose<T>> purposeSyntaxOf(Class<T> type) {
        // There is no null check here, so a null type throws NullPointerException from
        // type.getName(). The name follows the same pattern as expressionSyntaxOf, with a
        // "purpose-of-" prefix.
        return new Syntax<Purpose<T>>("purpose-of-" + type.getName()) {
            @Override
            public Purpose<T> coerce(String value) throws SyntaxException {
                try {
                    // An IllegalArgumentException from Purpose.purpose is rethrown as
                    // SyntaxException, keeping the cause.
                    return Purpose.purpose(value, type);
                } catch (IllegalArgumentException e) {
                    throw new SyntaxException("invalid format for " + name(), e);
                }
            }
        };
    }

}
