package org.braledex.openig.openam;

import java.util.Map;
import java.util.Objects;

import org.braledex.json.JsonValue;
import org.braledex.openig.tools.userprofile.UserProfile;
import org.braledex.services.context.AbstractContext;
import org.braledex.services.context.Context;

/**
 * Provides access to user profile within the {@link Context context} tree.
 */
public class UserProfileContext extends AbstractContext {

    /**
     * Context name, reachable in expressions as contexts.userProfile.
     */
    public static final String NAME = "userProfile";

    private final UserProfile userProfile;

    /**
     * Creates a {@code UserProfileContext} by decorating the given {@code parent} context with the given
     * {@code userProfile}.
     *
     * @param parent the parent context
     * @param userProfile the user profile instance
     */
    UserProfileContext(final Context parent, final UserProfile userProfile) {
        super(parent, NAME);
        // A null profile is rejected here; every getter below delegates to it.
        this.userProfile = Objects.requireNonNull(userProfile);
    }

    /**
     * Returns the user DN.
     *
     * @return the user DN
     */
    public String getDistinguishedName() {
        return userProfile.getDistinguishedName();
    }

    /**
     * Returns the user CN.
     *
     * @return the user CN.
     */
    public String getCommonName() {
        return userProfile.getCommonName();
    }

    /**
     * Return the raw user information.
     *
     * @return map of unformatted user information
     */
    public Map<String, Object> getRawInfo() {
        // Returns what the profile gives; this method makes no copy of its own, unlike
        // SsoTokenContext.getInfo.
        return userProfile.rawInfo();
    }

    /**
     * Returns the realm name in which the user is defined.
     *
     * @return realm name
     */
    public String getRealm() {
        return userProfile.getRealm();
    }

    /**
     * Returns the user's name.
     *
     * @return user's name
     */
    public String getUsername() {
        return userProfile.getUsername();
    }

    /** Returns the complete user profile. */
    public JsonValue asJsonValue() {
        return userProfile.asRawJson();
    }
}
