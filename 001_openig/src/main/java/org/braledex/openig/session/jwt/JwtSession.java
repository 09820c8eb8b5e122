package org.braledex.openig.session.jwt;

import java.util.LinkedHashMap;
import java.util.Map;

import org.braledex.http.session.Session;
import org.braledex.http.util.Json;
import org.braledex.json.jose.jwt.JwtClaimsSet;
import org.braledex.util.MapDecorator;

/**
 * A session whose attributes are the claims of a JWT, with its expiry time (epoch milliseconds) kept among them.
 * It is dirty, and so saved by {@link JwtSessionManager}, once an attribute is set or removed.
 */
class JwtSession extends MapDecorator<String, Object> implements Session {

    /** The key of the expiry time, in epoch milliseconds. */
    static final String IG_EXP_SESSION_KEY = "_ig_exp";

    private boolean dirty;

    /**
     * Creates an empty session.
     */
    JwtSession() {
        super(new LinkedHashMap<>());
    }

    /**
     * Creates a session holding the claims of a JWT; it is not dirty.
     *
     * @param claimsSet the claims of the JWT
     */
    JwtSession(final JwtClaimsSet claimsSet) {
        this();
        for (final String key : claimsSet.keys()) {
            map.put(key, claimsSet.getClaim(key));
        }
    }

    /**
     * Sets the expiry time, without making the session dirty.
     *
     * @param expiryTime the expiry time, in epoch milliseconds
     * @return this session
     */
    JwtSession setExpiryTime(final Number expiryTime) {
        map.put(IG_EXP_SESSION_KEY, expiryTime);
        return this;
    }

    /**
     * Returns the expiry time.
     *
     * @return the expiry time in epoch milliseconds, or {@code null} if none is set
     */
    Number getExpiryTime() {
        return (Number) map.get(IG_EXP_SESSION_KEY);
    }

    /**
     * Marks the session to be saved.
     *
     * @return this session
     */
    JwtSession setDirty() {
        dirty = true;
        return this;
    }

    /**
     * Tells whether the session has to be saved.
     *
     * @return whether the session has changed
     */
    boolean isDirty() {
        return dirty;
    }

    @Override
    public Object put(final String key, final Object value) {
        if (value == null) {
            return remove(key);
        }
        Json.checkJsonCompatibility(key, value);
        dirty = true;
        return super.put(key, value);
    }

    @Override
    public void putAll(final Map<? extends String, ?> values) {
        values.forEach(this::put);
    }

    @Override
    public Object remove(final Object key) {
        dirty = true;
        return super.remove(key);
    }

    @Override
    public void clear() {
        dirty = true;
        super.clear();
    }

    /** A session holding only its expiry time is empty. */
    @Override
    public boolean isEmpty() {
        return super.isEmpty() || (size() == 1 && containsKey(IG_EXP_SESSION_KEY));
    }
}
