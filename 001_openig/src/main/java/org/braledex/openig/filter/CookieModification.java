package org.braledex.openig.filter;

import java.util.Locale;
import java.util.Map;

import org.braledex.http.header.HeaderUtil;
import org.braledex.http.protocol.Cookie;
import org.braledex.openig.el.Bindings;
import org.braledex.openig.el.Expression;
import org.braledex.util.Reject;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/**
 * Represents a modification of a single attribute of a {@link Cookie}, whose new value is given by an expression
 * evaluated with the attribute's current value bound as {@code previous}.
 */
class CookieModification<T> {

    private final CookieAttribute<T> attribute;
    private final Expression<T> attributeValue;

    /**
     * Each constant is a singleton bound to one cookie attribute. Its name is the lookup key used
     * by getByName.
     */
    @VisibleForTesting
    abstract static class CookieAttribute<T> {

        /**
         * The {@code Cookie}'s value.
         */
        static final CookieAttribute<String> VALUE = new CookieAttribute<>("VALUE") {

            @Override
            void updateValue(final Cookie cookie, final String attributeValue) {
                cookie.setValue(attributeValue);
            }

            @Override
            String getValue(final Cookie cookie) {
                return cookie.getValue();
            }

            @Override
            public Class<String> getType() {
                return String.class;
            }
        };

        /**
         * The {@code expires} attribute.
         */
        static final CookieAttribute<String> EXPIRES = new CookieAttribute<>("EXPIRES") {

            @Override
            void updateValue(final Cookie cookie, final String attributeValue) {
                // The expression yields an HTTP date string, and getValue formats the stored date
                // back the same way, so "previous" is a string in that format or null when unset.
                cookie.setExpires(HeaderUtil.parseDate(attributeValue));
            }

            @Override
            String getValue(final Cookie cookie) {
                return cookie.getExpires() != null ? HeaderUtil.formatDate(cookie.getExpires()) : null;
            }

            @Override
            public Class<String> getType() {
                return String.class;
            }
        };

        /**
         * The {@code max-age} attribute.
         */
        static final CookieAttribute<Integer> MAX_AGE = new CookieAttribute<>("MAX_AGE") {

            @Override
            void updateValue(final Cookie cookie, final Integer attributeValue) {
                cookie.setMaxAge(attributeValue);
            }

            @Override
            Integer getValue(final Cookie cookie) {
                return cookie.getMaxAge();
            }

            @Override
            public Class<Integer> getType() {
                return Integer.class;
            }
        };

        /**
         * The {@code domain} attribute.
         */
        static final CookieAttribute<String> DOMAIN = new CookieAttribute<>("DOMAIN") {

            @Override
            void updateValue(final Cookie cookie, final String attributeValue) {
                cookie.setDomain(attributeValue);
            }

            @Override
            String getValue(final Cookie cookie) {
                return cookie.getDomain();
            }

            @Override
            public Class<String> getType() {
                return String.class;
            }
        };

        /**
         * The {@code path} attribute.
         */
        static final CookieAttribute<String> PATH = new CookieAttribute<>("PATH") {

            @Override
            void updateValue(final Cookie cookie, final String attributeValue) {
                cookie.setPath(attributeValue);
            }

            @Override
            String getValue(final Cookie cookie) {
                return cookie.getPath();
            }

            @Override
            public Class<String> getType() {
                return String.class;
            }
        };

        /**
         * The {@code secure} attribute.
         */
        static final CookieAttribute<Boolean> SECURE = new CookieAttribute<>("SECURE") {
            @Override
            void updateValue(final Cookie cookie, final Boolean attributeValue) {
                cookie.setSecure(attributeValue);
            }

            @Override
            Boolean getValue(final Cookie cookie) {
                return cookie.isSecure();
            }

            @Override
            public Class<Boolean> getType() {
                return Boolean.class;
            }
        };

        /**
         * The {@code HttpOnly} attribute.
         */
        static final CookieAttribute<Boolean> HTTPONLY = new CookieAttribute<>("HTTPONLY") {
            @Override
            void updateValue(final Cookie cookie, final Boolean attributeValue) {
                cookie.setHttpOnly(attributeValue);
            }

            @Override
            Boolean getValue(final Cookie cookie) {
                return cookie.isHttpOnly();
            }

            @Override
            public Class<Boolean> getType() {
                return Boolean.class;
            }
        };

        /**
         * The {@code SameSite} attribute.
         */
        static final CookieAttribute<String> SAMESITE = new CookieAttribute<>("SAMESITE") {
            @Override
            void updateValue(final Cookie cookie, final String attributeValue) {
                // The string is parsed into a SameSite value, and getValue returns its toString
                // form, or null when unset.
                cookie.setSameSite(Cookie.SameSite.parse(attributeValue));
            }

            @Override
            String getValue(final Cookie cookie) {
                return cookie.getSameSite() != null ? cookie.getSameSite().toString() : null;
            }

            @Override
            public Class<String> getType() {
                return String.class;
            }
        };

        /**
         * Map.of fails class initialisation on a duplicate key. A new constant must be listed
         * here, or getByName rejects its name.
         */
        private static final Map<String, CookieAttribute<?>> ATTRIBUTE_BY_NAME = Map.of(
                VALUE.name, VALUE,
                EXPIRES.name, EXPIRES,
                MAX_AGE.name, MAX_AGE,
                DOMAIN.name, DOMAIN,
                PATH.name, PATH,
                SECURE.name, SECURE,
                HTTPONLY.name, HTTPONLY,
                SAMESITE.name, SAMESITE);

        @SuppressWarnings("unchecked")
        public static <T> CookieAttribute<T> getByName(final String name) {
            // Names are upper-cased with the root locale and hyphens become underscores, so
            // "max-age" finds MAX_AGE and "HttpOnly" finds HTTPONLY regardless of the default
            // locale. A null name throws here.
            final CookieAttribute<T> attribute = (CookieAttribute<T>) ATTRIBUTE_BY_NAME.get(
                    name.toUpperCase(Locale.ROOT).replace("-", "_"));
            if (attribute == null) {
                // Unknown attribute names fail fast rather than being ignored.
                throw new IllegalArgumentException(String.format("Set-Cookie has no attribute with name '%s'", name));
            }
            return attribute;
        }

        private final String name;

        /**
         * Creates a singleton cookie attribute.
         *
         * @param name the name of the cookie attribute
         */
        private CookieAttribute(final String name) {
            this.name = name;
        }

        /**
         * Updates the designated attribute of the {@code cookie} to
         * have the {@code attributeValue}.
         */
        abstract void updateValue(final Cookie cookie, T attributeValue);

        /**
         * Gets the current value of the designated attribute of the {@code cookie}.
         */
        abstract T getValue(final Cookie cookie);

        /**
         * Gets the Java type of the attribute.
         * @return the Java type
         */
        abstract Class<T> getType();
    }

    /**
     * Creates a cookie attribute update.
     * @param attribute designates which cookie attribute to modify
     * @param attributeValue the expression giving the new value of the cookie attribute
     */
    CookieModification(final CookieAttribute<T> attribute, final Expression<T> attributeValue) {
        Reject.ifNull(attribute, attributeValue);
        this.attribute = attribute;
        this.attributeValue = attributeValue;
    }

    /**
     * Evaluates the new attribute value, with the current one bound as {@code previous}, and applies it
     * to the given {@code cookie} unless it evaluates to {@code null}.
     * @param cookie the cookie to update
     * @param bindings the context for expression evaluation
     * @return a Promise completed once the cookie has been updated
     */
    public Promise<Void, NeverThrowsException> apply(final Cookie cookie, final Bindings bindings) {
        // "previous" is read before evaluation, so it holds the attribute's value as left by any
        // earlier modification of this cookie.
        final Bindings newBindings = Bindings.bindings()
                .bind(bindings)
                .bind("previous", attribute.getValue(cookie));
        return attributeValue.evalAsync(newBindings).then(evaluatedAttributeValue -> {
            // A null result leaves the attribute untouched, so an expression cannot clear an
            // attribute by returning null.
            if (evaluatedAttributeValue != null) {
                attribute.updateValue(cookie, evaluatedAttributeValue);
            }
            return null;
        });
    }
}
