package org.braledex.openig.filter.oauth2;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.braledex.json.JsonValue;
import org.braledex.services.context.AbstractContext;
import org.braledex.services.context.Context;

/**
 * Segment of a context that reflects the result of an OAuth2 security token exchange invocation.
 */
public class OAuth2TokenExchangeContext extends AbstractContext {

    /** Name of this segment. */
    public static final String NAME = "oauth2TokenExchange";

    private final String issuedToken;

    private final String issuedTokenType;

    private final Set<String> scopes;

    private final JsonValue rawInfo;

    /**
     * Constructs a new {@code OAuth2TokenExchangeContext} instance.
     *
     * @param parent
     *            The parent context.
     * @param issuedToken
     *            The newly issued token, never {@code null}.
     * @param issuedTokenType
     *            The type of the newly issued token, never {@code null}.
     * @param scopes
     *            The set of scopes associated with the token, never {@code null}
     * @param rawInfo
     *            The raw response from the token endpoint, never {@code null}.
     * @throws NullPointerException
     *             if {@code issuedToken}, {@code issuedTokenType}, {@code scopes} or {@code rawInfo} is {@code null}.
      */
    OAuth2TokenExchangeContext(Context parent, String issuedToken, String issuedTokenType,
            Set<String> scopes, JsonValue rawInfo) {
        super(parent, NAME);
        // All four arguments are checked eagerly, so the getters can promise non-null results.
        this.issuedToken = Objects.requireNonNull(issuedToken);
        this.issuedTokenType = Objects.requireNonNull(issuedTokenType);
        // The scopes set is stored as given, not copied, so later changes the caller makes to it
        // show through getScopes().
        this.scopes = Objects.requireNonNull(scopes);
        // rawInfo is copied into an unmodifiable map, so later changes to the caller's JsonValue
        // are not visible here. The original JSON pointer is kept.
        this.rawInfo = new JsonValue(asUnmodifiableMapCopy(Objects.requireNonNull(rawInfo)),
                rawInfo.getPointer());
    }

    /**
     * Returns the newly issued token.
     *
     * @return The non-{@code null} OAuth2 newly issued token.
     */
    public String getIssuedToken() {
        return issuedToken;
    }


    /**
     * Returns the type of the newly issued token.
     *
     * @return The non-{@code null} type of the OAuth2 newly issued token.
     */
    public String getIssuedTokenType() {
        return issuedTokenType;
    }


    /**
     * Returns the set of scopes associated with the token.
     *
     * @return The non-{@code null} set of scopes associated with the token.
     */
    public Set<String> getScopes() {
        return scopes;
    }

    /**
     * Returns the raw details of the response to the security token exchange invocation.
     *
     * @return the raw details of the response to the security token exchange invocation.
     */
    public JsonValue getRawInfo() {
        return rawInfo;
    }

    /**
     * The value must be a non-null JSON object: required() rejects null and expect(Map.class)
     * rejects lists and scalars, each with an exception.
     */
    private static Map<String, List<String>> asUnmodifiableMapCopy(final JsonValue object) {
        return Collections.unmodifiableMap((Map) Objects.requireNonNull(object)
                .required()
                .expect(Map.class)
                .copy()
                .getObject());
    }
}
