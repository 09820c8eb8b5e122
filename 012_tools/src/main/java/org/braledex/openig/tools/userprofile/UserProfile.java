package org.braledex.openig.tools.userprofile;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.braledex.json.JsonValue;
import org.braledex.util.Reject;
import org.braledex.util.annotations.VisibleForTesting;

/**
 * Extracts named data (attributes) from a User Profile JsonValue representation.
 *
 * <p>Expected User Profile content:
 *
 * <pre>
 * {
 *   "rev" : "00000000e9ac54c4",
 *   "username" : "alice",
 *   "universalId" : "id=alice,ou=user,dc=openam,dc=example,dc=org",
 *   "cn" : [ "alice" ],
 *   "sn" : [ "in Wonderland" ],
 *   "givenName" : [ "alice" ],
 *   "inetUserStatus" : [ "Active" ],
 *   "mail" : [ "alice@mail.example" ],
 *   "createTimestamp" : [ "20180319150856Z" ],
 *   "modifyTimestamp" : [ "20180507094232Z" ],
 *   "_id" : "alice",
 *   "_rev" : "00000000e9ac54c4"
 * }
 * </pre>
 *
 */
public class UserProfile {

    /** Name of the user */
    private String username;

    /** Name of the realm in which the user exists */
    private String realm;

    /** Value of the distinguished name */
    private String distinguishedName;

    /** Value of the common name */
    private String commonName;

    /** Raw information */
    private final JsonValue rawInfo;

    /**
     * Unwraps the given {@code key} from the given {@code config} JSON content.
     * For multi-valued keys, this method returns the first value.
     *
     * @param config
     *            JSON representation to be unwrapped
     * @param key
     *            Name of the key to look for
     * @return The first value associated with the {@code key} in the given {@code config},
     * or {@code null} if the key has no value.
     */
    @VisibleForTesting
    public static String unwrap(final JsonValue config, final String key) {
        // A missing key defaults to an empty list and gives null. Example: "cn" : [ "alice" ]
        // gives "alice"; only the first value is kept.
        return config.get(key)
                     .defaultTo(Collections.emptyList())
                     .asList(String.class)
                     .stream()
                     .findFirst()
                     .orElse(null);
    }

    /**
     * Creates a new User profile instance from the given user profile information.
     *
     * @param rawInfo
     *            Representation of the user profile information
     */
    public UserProfile(final JsonValue rawInfo) {
        JsonValue userProfile = Reject.checkNotNull(rawInfo);
        // The map is copied and wrapped unmodifiable, so later changes to the given JsonValue do
        // not show here, and rawInfo() cannot change it. Null or non-object content is rejected.
        // The JSON pointer is kept.
        this.rawInfo = new JsonValue(asUnmodifiableMapCopy(userProfile), userProfile.getPointer());

        // username and realm are read as plain strings and dn and cn as lists; any of them missing
        // gives null.
        this.username = userProfile.get("username").asString();
        this.realm = userProfile.get("realm").asString();
        this.distinguishedName = unwrap(userProfile, "dn");
        this.commonName = unwrap(userProfile, "cn");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, List<String>> asUnmodifiableMapCopy(final JsonValue object) {
        // The cast is unchecked: values are not verified here to be lists of strings.
        return Collections.unmodifiableMap(
                (Map<String, List<String>>) Reject.checkNotNull(object).required().expect(Map.class).copy().getObject());
    }

    /**
     * Returns the user's name.
     *
     * @return The user's name.
     */
    public String getUsername() {
        return username;
    }

    /**
     * Returns the user's realm.
     *
     * @return The user's realm.
     */
    public String getRealm() {
        return realm;
    }

    /**
     * Returns the User Profile distinguished name.
     *
     * @return The User Profile distinguished name.
     */
    public String getDistinguishedName() {
        return distinguishedName;
    }

    /**
     * Returns the User Profile common name.
     *
     * @return The User Profile common name.
     */
    public String getCommonName() {
        return commonName;
    }

    /**
     * Returns the raw information of this user profile as a unmodifiable Map.
     *
     * @return The raw information of this user profile as a unmodifiable Map
     * @see #asRawJson()
     */
    public Map<String, Object> rawInfo() {
        return rawInfo.asMap();
    }

    /**
     * Returns the raw information of this user profile as a {@link JsonValue}.
     * The underlying map is unmodifiable.
     *
     * @return The raw information of this user profile as a {@link JsonValue}
     */
    public JsonValue asRawJson() {
        return rawInfo;
    }
}
