// Stand-in for the outside HTTP library: an HTTP cookie with its attributes.
package org.braledex.http.protocol;

import java.util.Date;
import java.util.Locale;
import java.util.Objects;

/** An HTTP cookie: a name, a value and the attributes a Set-Cookie header gives it. */
public final class Cookie {

    /** The SameSite attribute of a cookie. */
    public enum SameSite {
        /** Sent only with same-site requests. */
        STRICT,
        /** Sent with same-site requests and top-level cross-site navigations. */
        LAX,
        /** Sent with every request; needs Secure. */
        NONE;

        /**
         * Parses a SameSite attribute value, ignoring case.
         *
         * @param value the value, may be null
         * @return the constant, or null if the value is null or unknown
         */
        public static SameSite parse(final String value) {
            if (value != null) {
                for (final SameSite sameSite : values()) {
                    if (sameSite.name().equalsIgnoreCase(value.trim())) {
                        return sameSite;
                    }
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return name().charAt(0) + name().substring(1).toLowerCase(Locale.ROOT);
        }
    }

    private String name;
    private String value;
    private Date expires;
    private Integer maxAge;
    private String domain;
    private String path;
    private Boolean secure;
    private Boolean httpOnly;
    private SameSite sameSite;

    /**
     * Returns the name.
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the name.
     *
     * @param name the name
     * @return this cookie
     */
    public Cookie setName(final String name) {
        this.name = name;
        return this;
    }

    /**
     * Returns the value.
     *
     * @return the value
     */
    public String getValue() {
        return value;
    }

    /**
     * Sets the value.
     *
     * @param value the value
     * @return this cookie
     */
    public Cookie setValue(final String value) {
        this.value = value;
        return this;
    }

    /**
     * Returns the expiry date.
     *
     * @return the date, or null
     */
    public Date getExpires() {
        return expires;
    }

    /**
     * Sets the expiry date.
     *
     * @param expires the date, may be null
     * @return this cookie
     */
    public Cookie setExpires(final Date expires) {
        this.expires = expires;
        return this;
    }

    /**
     * Returns the maximum age in seconds.
     *
     * @return the age, or null
     */
    public Integer getMaxAge() {
        return maxAge;
    }

    /**
     * Sets the maximum age in seconds.
     *
     * @param maxAge the age, may be null
     * @return this cookie
     */
    public Cookie setMaxAge(final Integer maxAge) {
        this.maxAge = maxAge;
        return this;
    }

    /**
     * Returns the domain.
     *
     * @return the domain, or null
     */
    public String getDomain() {
        return domain;
    }

    /**
     * Sets the domain.
     *
     * @param domain the domain, may be null
     * @return this cookie
     */
    public Cookie setDomain(final String domain) {
        this.domain = domain;
        return this;
    }

    /**
     * Returns the path.
     *
     * @return the path, or null
     */
    public String getPath() {
        return path;
    }

    /**
     * Sets the path.
     *
     * @param path the path, may be null
     * @return this cookie
     */
    public Cookie setPath(final String path) {
        this.path = path;
        return this;
    }

    /**
     * Returns the Secure flag.
     *
     * @return the flag, or null if unset
     */
    public Boolean isSecure() {
        return secure;
    }

    /**
     * Sets the Secure flag.
     *
     * @param secure the flag, may be null
     * @return this cookie
     */
    public Cookie setSecure(final Boolean secure) {
        this.secure = secure;
        return this;
    }

    /**
     * Returns the HttpOnly flag.
     *
     * @return the flag, or null if unset
     */
    public Boolean isHttpOnly() {
        return httpOnly;
    }

    /**
     * Sets the HttpOnly flag.
     *
     * @param httpOnly the flag, may be null
     * @return this cookie
     */
    public Cookie setHttpOnly(final Boolean httpOnly) {
        this.httpOnly = httpOnly;
        return this;
    }

    /**
     * Returns the SameSite attribute.
     *
     * @return the attribute, or null
     */
    public SameSite getSameSite() {
        return sameSite;
    }

    /**
     * Sets the SameSite attribute.
     *
     * @param sameSite the attribute, may be null
     * @return this cookie
     */
    public Cookie setSameSite(final SameSite sameSite) {
        this.sameSite = sameSite;
        return this;
    }

    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof Cookie)) {
            return false;
        }
        final Cookie other = (Cookie) o;
        return Objects.equals(name, other.name) && Objects.equals(value, other.value)
                && Objects.equals(expires, other.expires) && Objects.equals(maxAge, other.maxAge)
                && Objects.equals(domain, other.domain) && Objects.equals(path, other.path)
                && Objects.equals(secure, other.secure) && Objects.equals(httpOnly, other.httpOnly)
                && sameSite == other.sameSite;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, value, expires, maxAge, domain, path, secure, httpOnly, sameSite);
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
