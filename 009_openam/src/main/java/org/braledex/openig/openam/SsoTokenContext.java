package org.braledex.openig.openam;

import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;

import java.util.Map;
import java.util.Objects;

import org.braledex.json.JsonValue;
import org.braledex.openig.tools.session.SessionInfo;
import org.braledex.services.context.AbstractContext;
import org.braledex.services.context.Context;

/**
 * Provides access to AM session information within the {@link Context context} tree.
 *
 * <p>An {@link SsoTokenContext SsoTokenContext} provides access to:
 * <ul>
 *     <li>the username and universalId</li>
 *     <li>the raw user information (AM user attributes)</li>
 *     <li>the SSO Token attached to this user's session</li>
 * </ul>
 *
 * <h1>SsoToken Tree</h1>
 *
 * <p>Below is a possible JSON representation of an {@link SsoTokenContext ssoToken} context:
 *
 * <pre>
 * {
 *   "realm": "/alpha",
 *   "uid": "demo",
 *   "valid": true,
 *   "user": {
 *     "universalId": "id=demo,ou=user,dc=openam,dc=braledex,dc=org",
 *     "username": "demo"
 *   }
 * }
 * </pre>
 */
public class SsoTokenContext extends AbstractContext {

    /**
     * Never handed out directly; getInfo and asJsonValue return copies.
     */
    private final JsonValue info;
    private final String token;
    private final String loginEndpoint;

    /**
     * Creates a SsoTokenContext from an SessionInfo.
     *
     * @param parent the parent context
     * @param sessionInfo the session information
     * @param loginEndpoint the user's AM login endpoint
     * @return an instance of SsoTokenContext
     */
    static final SsoTokenContext fromSessionInfo(Context parent, SessionInfo sessionInfo, String loginEndpoint) {
        // A null sessionInfo fails here; keys missing from the map become null fields in the tree.
        Map<String, Object> sessionInfoMap = Objects.requireNonNull(sessionInfo).getInfo();
        // valid is always true here, and uid and user.username both come from the same username
        // entry.
        JsonValue info = json(object(
                field("valid", true),
                field("uid", sessionInfoMap.get("username")),
                field("realm", sessionInfoMap.get("realm")),
                field("user", object(
                        field("universalId", sessionInfoMap.get("universalId")),
                        field("username", sessionInfoMap.get("username")))))
        );
        // The session's SSO token must be non-null, as the constructor rejects null.
        return new SsoTokenContext(parent, info, sessionInfo.getSsoToken(), loginEndpoint);
    }

    /**
     * Creates a {@link SsoTokenContext} chained to the given parent, with raw information
     * to be tree-ed.
     *
     * <p>When using this constructor, there's no control over the {@code contextName}, it's always
     * {@code "ssoToken"}.
     *
     * @param parent the parent context
     * @param info   the raw user information
     * @param token  the sso token
     * @param loginEndpoint the user's AM login endpoint, may be {@code null}
     */
    SsoTokenContext(final Context parent, final JsonValue info, final String token, final String loginEndpoint) {
        // The fixed name "ssoToken" is what expressions such as contexts.ssoToken.username resolve
        // against.
        super(parent, "ssoToken");
        this.info = Objects.requireNonNull(info);
        this.token = Objects.requireNonNull(token);
        // May be null; SsoConditionAdviceFilter then falls back to the AM base URI.
        this.loginEndpoint = loginEndpoint;
    }

    /**
     * Returns the SSO username.
     *
     * @return the user name
     */
    public String getUsername() {
        return info.get("user").get("username").asString();
    }

    /**
     * Returns the SSO universal id.
     *
     * @return the OpenAM user's universal id
     */
    public String getUniversalId() {
        return info.get("user").get("universalId").asString();
    }

    /**
     * Returns the OpenAM info for this session.
     *
     * @return the OpenAM session info
     */
    public Map<String, Object> getInfo() {
        // Copied so callers cannot change the context's own tree.
        return info.copy().asMap();
    }

    /** Returns the OpenAM info for this session wrapped in a {@link JsonValue}. */
    public JsonValue asJsonValue() {
        return info.copy();
    }

    /**
     * Returns the SessionToken value.
     *
     * @return the SessionToken
     */
    public String getValue() {
        return token;
    }

    /**
     * Returns the OpenAM login endpoint associated to this ssoToken.
     *
     * @return the OpenAM login endpoint associated to this ssoToken.
     */
    public String getLoginEndpoint() {
        return loginEndpoint;
    }
}
