/*
 * Holds an immutable snapshot of one session's JSON description, bound to an SSO token. The
 * constructor keeps a read-only map of the raw JSON and reads seven fixed attributes plus an
 * optional "properties" string map into final fields. The getters only return those fields.
 */
package org.braledex.openig.tools.session;

import static java.util.Objects.requireNonNull;
import static java.util.stream.Collectors.collectingAndThen;
import static java.util.stream.Collectors.toSet;
import static org.braledex.json.JsonValueFunctions.instant;

import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.braledex.json.JsonValue;

/**
 * Represents a session info object. Contains both plain java getters and a {@link #getRawInfo()} to give information
 * in raw json.
 */
public class SessionInfo {

    /**
     * Names exactly the seven keys the constructor reads into typed fields; "properties" is
     * handled separately.
     */
    static final Set<String> KEY_AM_SESSION_SESSIONINFO_ATTRIBUTES = Stream.of(
            "username",
            "universalId",
            "realm",
            "sessionHandle",
            "latestAccessTime",
            "maxIdleExpirationTime",
            "maxSessionExpirationTime")
            .collect(collectingAndThen(toSet(), Collections::unmodifiableSet));

    private final String username;
    private final String universalId;
    private final String realm;
    private final String sessionHandle;
    private final Instant latestAccessTime;
    private final Instant maxIdleExpirationTime;
    private final Instant maxSessionExpirationTime;
    private final Map<String, String> properties;

    /** The {@link JsonValue} object containing the session info. */
    private final JsonValue rawInfo;

    /** The ssoToken this session is bound to. */
    private final String ssoToken;

    /**
     * Constructs a new {@link SessionInfo} object representing a session info. Parses the provided {@code rawInfo}
     * object to extract attributes.
     */
    public SessionInfo(String ssoToken, JsonValue rawInfo) {
        this.ssoToken = requireNonNull(ssoToken);
        // The typed fields below are read from the argument, while the stored raw value is the
        // read-only map from asUnmodifiableMapCopy with the original pointer kept.
        this.rawInfo = new JsonValue(asUnmodifiableMapCopy(rawInfo), rawInfo.getPointer());
        this.username = rawInfo.get("username").asString();
        this.universalId = rawInfo.get("universalId").asString();
        this.realm = rawInfo.get("realm").asString();
        this.sessionHandle = rawInfo.get("sessionHandle").asString();
        // The three timestamps are converted to Instant by the library's instant() function.
        this.latestAccessTime = rawInfo.get("latestAccessTime").as(instant());
        this.maxIdleExpirationTime = rawInfo.get("maxIdleExpirationTime").as(instant());
        this.maxSessionExpirationTime = rawInfo.get("maxSessionExpirationTime").as(instant());
        // A missing "properties" member becomes an empty map, so getProperties never returns null;
        // present values are read as strings.
        JsonValue sessionProperties = rawInfo.get("properties").defaultTo(Collections.emptyMap());
        properties = Collections.unmodifiableMap(requireNonNull(sessionProperties).required()
                .expect(Map.class)
                .copy()
                .asMap(String.class));
    }

    /**
     * SessionInfoCache looks up the cache id mapped to this token when it registers the session.
     */
    public String getSsoToken() {
        return ssoToken;
    }

    public JsonValue getRawInfo() {
        return rawInfo;
    }

    public Map<String, Object> getInfo() {
        return rawInfo.asMap();
    }

    /**
     * Returns an unmodifiable copy of the map held by the provided {@link JsonValue}.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, List<String>> asUnmodifiableMapCopy(JsonValue object) {
        // The cast is unchecked: because of generic erasure, values that are not lists of strings
        // go unnoticed until a caller reads them.
        return Collections.unmodifiableMap((Map<String, List<String>>) requireNonNull(object).required()
                .expect(Map.class)
                .copy()
                .getObject());
    }

    public String getUsername() {
        return username;
    }

    /**
     * The cache indexes entries by this id so that evictByUniversalId can drop every session of
     * one user.
     */
    public String getUniversalId() {
        return universalId;
    }

    public String getRealm() {
        return realm;
    }

    public String getSessionHandle() {
        return sessionHandle;
    }

    public Instant getLatestAccessTime() {
        return latestAccessTime;
    }

    /**
     * With idle refresh enabled, the cache expires the entry 60 seconds before this instant; an
     * idle expiry 300 seconds away gives a 240-second lifetime, capped by any maximum timeout.
     */
    public Instant getMaxIdleExpirationTime() {
        return maxIdleExpirationTime;
    }

    /**
     * Otherwise this instant bounds the cache lifetime, and an instant already past gives a
     * lifetime of zero.
     */
    public Instant getMaxSessionExpirationTime() {
        return maxSessionExpirationTime;
    }

    /**
     * The cache reads the "AMCtxId" entry here to map a session uid to its cache id.
     */
    public Map<String, String> getProperties() {
        return properties;
    }
}
