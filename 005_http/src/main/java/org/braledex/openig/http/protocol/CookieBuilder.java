package org.braledex.openig.http.protocol;

import java.util.Objects;
import java.util.Optional;

import org.braledex.http.protocol.Cookie;
import org.braledex.json.JsonValue;
import org.braledex.json.JsonValueFunctions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Builder building a cookie from various parts on each element. */
public final class CookieBuilder {

    private static final Logger logger = LoggerFactory.getLogger(CookieBuilder.class);

    /**
     * All fields are final and every setter returns a new builder, so one instance can serve as a
     * shared template without changes leaking between callers.
     */
    private final String name;
    private final String domain;
    private final String path;
    private final boolean secure;
    private final boolean httpOnly;
    private final Cookie.SameSite sameSite;

    /**
     * The Boolean parameters are unboxed into primitive fields, so passing null for secure or
     * httpOnly throws NullPointerException. Every caller here passes a primitive.
     */
    private CookieBuilder(final String name,
            final String domain,
            final String path,
            final Boolean secure,
            final Boolean httpOnly,
            final Cookie.SameSite sameSite) {
        // A missing name fails here, at construction, not later in build(). For example, config
        // with no "name" and a null defaultName throws immediately.
        this.name = Objects.requireNonNull(name, "Cookie name must not be null");
        this.domain = domain;
        this.path = path;
        this.secure = secure;
        this.httpOnly = httpOnly;
        this.sameSite = sameSite;
    }

    private CookieBuilder(final String name) {
        // Name-only builders start not secure and httpOnly, with no domain, path or SameSite. This
        // matches the httpOnly default used when reading config.
        this(name, null, null, false, true, null);
    }

    /**
     * Creates a builder from a set of configuration. The required cookie <code>name</code>, various other properties,
     * both required and optional. Cookie <code>secured</code> flag is evaluated after <code>sameSite</code> attribute.
     *
     * @param cookieConfig configuration to use.
     * @param defaultName  optional default name.
     * @param defaultPath  optional default path to use to.
     * @return a builder.
     * @throws NullPointerException if <code>name</code> will be <code>null</code>.
     */
    public static CookieBuilder builder(JsonValue cookieConfig, String defaultName, String defaultPath) {
        return builder(cookieConfig, defaultName, defaultPath, null);
    }

    /**
     * Creates a builder from a set of configuration. The required cookie <code>name</code>, various other properties,
     * both required and optional. Cookie <code>secured</code> flag is evaluated after <code>sameSite</code> attribute.
     *
     * @param cookieConfig    configuration to use.
     * @param defaultName     optional default name.
     * @param defaultPath     optional default path to use to.
     * @param defaultSameSite optional default SameSite.
     * @return a builder.
     * @throws NullPointerException if cookie <code>name</code> will be <code>null</code>.
     */
    public static CookieBuilder builder(final JsonValue cookieConfig,
            final String defaultName,
            final String defaultPath,
            final Cookie.SameSite defaultSameSite) {
        // A configured "sameSite" overrides defaultSameSite. If neither is given the result stays
        // null and no SameSite attribute value is set on the cookie.
        Cookie.SameSite sameSite = Optional.ofNullable(cookieConfig.get("sameSite")
                        .as(JsonValueFunctions.enumConstant(Cookie.SameSite.class)))
                .orElse(defaultSameSite);
        // "secure" is read after SameSite so the pair can be checked together before the builder
        // is created.
        boolean secure = cookieConfig.get("secure").defaultTo(false).asBoolean();
        // This only logs. The combination is still accepted and the cookie is built as configured.
        if (Cookie.SameSite.NONE.equals(sameSite) && !secure) {
            logger.warn("Setting cookie configuration with 'sameSite' as 'None' and 'secure' as 'false' "
                    + "means the cookie will be rejected by most browsers. "
                    + "Please reconfigure.");
        }
        // "domain" has no fallback and may be null. "path" falls back to defaultPath, and
        // "httpOnly" defaults to true when absent.
        return new CookieBuilder(cookieConfig.get("name").defaultTo(defaultName).asString(),
                cookieConfig.get("domain").asString(),
                cookieConfig.get("path").defaultTo(defaultPath).asString(),
                secure,
                cookieConfig.get("httpOnly").defaultTo(true).asBoolean(),
                sameSite);
    }

    /**
     * Creates a cookie builder from a cookie name.
     *
     * @param name cookie name.
     * @throws NullPointerException if cookie <code>name</code> will be <code>null</code>.
     * @return a cookie builder.
     */
    public static CookieBuilder builder(final String name) {
        return new CookieBuilder(name);
    }

    /**
     * Returns the cookie name.
     *
     * @return the cookie name.
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the cookie domain.
     *
     * @param domain the cookie domain.
     * @return a cookie builder.
     */
    public CookieBuilder domain(final String domain) {
        return new CookieBuilder(name, domain, path, secure, httpOnly, sameSite);
    }

    /**
     * Sets the cookie path.
     *
     * @param path the cookie path.
     * @return a cookie builder.
     */
    public CookieBuilder path(final String path) {
        return new CookieBuilder(name, domain, path, secure, httpOnly, sameSite);
    }

    /**
     * Sets the cookie <i>secured</i> flag.
     *
     * @param secure the <i>secured</i> flag.
     * @return a cookie builder.
     */
    public CookieBuilder secure(final boolean secure) {
        return new CookieBuilder(name, domain, path, secure, httpOnly, sameSite);
    }

    /**
     * Sets the cookie <i>httpOnly</i> flag.
     *
     * @param httpOnly the <i>httpOnly</i> flag.
     * @return a cookie builder.
     */
    public CookieBuilder httpOnly(final boolean httpOnly) {
        return new CookieBuilder(name, domain, path, secure, httpOnly, sameSite);
    }

    /**
     * Sets the cookie <i>sameSite</i> value.
     *
     * @param sameSite The <i>sameSite</i> value
     * @return a cookie builder.
     */
    public CookieBuilder sameSite(final Cookie.SameSite sameSite) {
        return new CookieBuilder(name, domain, path, secure, httpOnly, sameSite);
    }

    /**
     * Builds the cookie from the given properties.
     *
     * @return the built cookie.
     */
    public Cookie build() {
        // Each call creates a new Cookie, so cookies built from the same builder share no state.
        return new Cookie().setName(name)
                .setPath(path)
                .setDomain(domain)
                .setSecure(secure)
                .setHttpOnly(httpOnly)
                .setSameSite(sameSite);
    }
}
