package org.braledex.openig.tools;

import java.util.List;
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
import org.braledex.util.Reject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utilities for the JSON Web Token handling.
 */
public final class JwtUtil {
    private static final Logger logger = LoggerFactory.getLogger(JwtUtil.class);

    public static final String GRANT_TYPE = "grant_type";
    public static final String NONCE = "nonce";
    public static final String REALM = "realm";
    public static final String SCOPE = "scope";
    public static final String TOKEN_NAME = "tokenName";

    /**
     * These pointers name the standard JWT claims at the top of the claims set, e.g. PTR_EXP
     * points at "exp".
     */
    public static final JsonPointer PTR_AUD = new JsonPointer(JwtClaimsSetKey.AUD.value());
    public static final JsonPointer PTR_EXP = new JsonPointer(JwtClaimsSetKey.EXP.value());
    public static final JsonPointer PTR_ISS = new JsonPointer(JwtClaimsSetKey.ISS.value());
    public static final JsonPointer PTR_NONCE = new JsonPointer(NONCE);
    public static final JsonPointer PTR_TOKEN_NAME = new JsonPointer(TOKEN_NAME);

    private JwtUtil() {
    }

    /**
     * Returns the value of the first cookie having the given name in the argument request.
     * If there are multiple cookies then only the value of the first one is returned and a warning is logged that
     * indicates the ambiguity.
     *
     * @param request the request from which to extract the cookie value.
     * @param name    the name of the cookie to match.
     *
     * @return The matched cookie value or {@code Optional.empty()} if there is no cookie matching the given name.
     */
    public static Optional<String> getCookieJwt(Request request, String name) {
        // A null request is rejected before any cookie lookup.
        RequestCookies cookies = Reject.checkNotNull(request).getCookies();

        List<Cookie> httpCookies = cookies.get(name);
        // An absent name and an empty cookie list are both reported as no cookie.
        if (httpCookies == null || httpCookies.isEmpty()) {
            return Optional.empty();
        }

        // Duplicate cookie names are not an error: only the first is used, and the warning is the
        // only sign of ambiguity.
        if (httpCookies.size() > 1) {
            logger.warn("Multiple cookies named {} detected, will use the first one", name);
        }
        // The list is non-empty here, so findFirst always finds a cookie, but a null cookie value
        // still gives an empty result through map.
        return httpCookies.stream().findFirst().map(httpCookie -> httpCookie.getValue());
    }

    /**
     * Returns the value of the first form parameter having the given name in the argument request.
     * If there are multiple form parameters having the same name, then only the first one is returned
     * and a warning is logged that indicates the ambiguity.
     *
     * @param request The request in which to find the form parameter
     * @param param The name of the form parameter to match
     *
     * @return The matched form parameter value or {@code Optional.empty} if there is no form parameters matching
     *         the given parameter name
     */
    public static Optional<String> getFormJwt(Request request, String param) {
        Form form = Reject.checkNotNull(request).getForm();

        // A missing parameter and an empty value list are both treated as absent.
        List<String> jwtValues = form.get(param);
        if (jwtValues == null || jwtValues.isEmpty()) {
            return Optional.empty();
        }

        // Repeated parameters are tolerated: the first value wins, and the warning only records
        // the ambiguity.
        if (jwtValues.size() > 1) {
            logger.warn("Multiple values in form named {} detected, will use the first one", param);
        }
        return jwtValues.stream().findFirst();
    }

    /**
     * Reconstructs a JWT from an encoded string representation.
     *
     * @param jwt representation of the JWT to reconstruct.
     * @param jwtClass desired type for the JWT to reconstruct.
     * @param <T> class of the JWT to reconstruct.
     *
     * @return an instance of the JWT parsed and reconstructed from the given string.
     */
    public static <T extends Jwt> T reconstructJwt(String jwt, Class<T> jwtClass) {
        // A new factory is built on every call, so nothing is shared between calls.
        JwtBuilderFactory jwtBuilderFactory = new JwtBuilderFactory();
        // Both the encoded string and the target class must be non-null. A null for either fails
        // before parsing.
        return jwtBuilderFactory.reconstruct(Reject.checkNotNull(jwt), Reject.checkNotNull(jwtClass));
    }

    /**
     * Extracts the value of a JWT claim using the given JSON pointer.
     *
     * @param claimsSet the claims from which to extract the JWT claim value.
     * @param ptr The JSON pointer
     * @return The extracted JWT claim value or {@code Optional.empty} if the JSON pointer does not match any JWT claim
     */
    public static Optional<String> getValue(JwtClaimsSet claimsSet, JsonPointer ptr) {
        // A null claims set is rejected. A pointer that matches nothing gives a null lookup
        // result, and ofNullable turns that into an empty Optional.
        JsonValue tokenValue = Reject.checkNotNull(claimsSet).toJsonValue().get(ptr);
        return Optional.ofNullable(tokenValue)
                       .map(jsonValue -> jsonValue.asString());
    }
}
