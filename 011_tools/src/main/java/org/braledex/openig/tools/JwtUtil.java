package org.braledex.openig.tools;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.braledex.http.protocol.Cookie;
import org.braledex.http.protocol.Form;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.RequestCookies;
import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.jose.builders.JwtBuilderFactory;
import org.braledex.json.jose.jwt.Jwt;
import org.braledex.json.jose.jwt.JwtClaimsSet;
import org.braledex.json.jose.jwt.JwtClaimsSetKey;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers for pulling a JWT string out of cookies or form fields and reading claims from a
 * claims set.
 */
public final class JwtUtil {

    private static final Logger logger = LoggerFactory.getLogger(JwtUtil.class);
    public static final String GRANT_TYPE = "grant_type";
    public static final String NONCE = "nonce";
    public static final String REALM = "realm";
    public static final String SCOPE = "scope";
    public static final String TOKEN_NAME = "tokenName";

    /**
     * Pointers to top-level claims, for example PTR_EXP resolves the "exp" claim.
     */
    public static final JsonPointer PTR_AUD = new JsonPointer(JwtClaimsSetKey.AUD.value());
    public static final JsonPointer PTR_EXP = new JsonPointer(JwtClaimsSetKey.EXP.value());
    public static final JsonPointer PTR_ISS = new JsonPointer(JwtClaimsSetKey.ISS.value());
    public static final JsonPointer PTR_NONCE = new JsonPointer(NONCE);
    public static final JsonPointer PTR_TOKEN_NAME = new JsonPointer(TOKEN_NAME);

    private JwtUtil() {
    }

    /**
     * Retrieves the first value of the specified cookie. Warns if multiple cookies of that name are found but silently
     * ignores them.
     *
     * @param request The web request
     * @param name the cookie name
     * @return the first cookie value
     */
    public static Optional<String> getCookieJwt(final Request request, final String name) {
        RequestCookies cookies = Objects.requireNonNull(request).getCookies();
        List<Cookie> httpCookies = cookies.get(name);
        // A cookie that is absent and one with an empty value list both give an empty Optional.
        if (httpCookies == null || httpCookies.isEmpty()) {
            return Optional.empty();
        }
        // Duplicates are not an error. Only the first cookie in the list returned by
        // RequestCookies is used.
        if (httpCookies.size() > 1) {
            logger.warn("Multiple cookies named {} detected, will use the first one", name);
        }
        return httpCookies.stream()
                          .findFirst()
                          .map(Cookie::getValue);
    }

    /**
     * Retrieves the first value of the specified form parameter. Warns if multiple values of that name are found but
     * silently ignores them.
     *
     * @param form the form
     * @param param the param name
     * @return the first param value
     */
    public static Optional<String> getFormJwt(final Form form, final String param) {
        // Same rule as for cookies: absent or empty gives empty, and the first of several values
        // wins.
        List<String> jwtValues = form.get(param);
        if (jwtValues == null || jwtValues.isEmpty()) {
            return Optional.empty();
        }
        if (jwtValues.size() > 1) {
            logger.warn("Multiple values in form named {} detected, will use the first one", param);
        }
        return jwtValues.stream()
                        .findFirst();
    }

    /**
     * Reconstructs the specified JWT token using the specified class.
     *
     * @param jwt the Jwt token as a string
     * @param jwtClass the corresponding class
     * @param <T> the corresponding class type
     * @return the corresponding {@link Jwt} instance
     */
    public static <T extends Jwt> T reconstructJwt(final String jwt, final Class<T> jwtClass) {
        // Null arguments fail here with NullPointerException, before the builder is reached.
        return new JwtBuilderFactory().reconstruct(Objects.requireNonNull(jwt), Objects.requireNonNull(jwtClass));
    }

    /**
     * Retrieves the specified string value from the claims set.
     *
     * @param claimsSet the claims set
     * @param ptr the json pointer to the value
     * @return the string value
     */
    public static Optional<String> getValue(final JwtClaimsSet claimsSet, final JsonPointer ptr) {
        JsonValue tokenValue = Objects.requireNonNull(claimsSet)
                                      .toJsonValue()
                                      .get(ptr);
        // A missing claim and a claim holding JSON null both give an empty Optional.
        return Optional.ofNullable(tokenValue)
                       .map(JsonValue::asString);
    }
}
