/*
 * Holds the attributes of one session in a private HashMap, plus an id, the instant it was last
 * used and a flag for whether any value was ever written. LocalSessionStore creates it with a null
 * id, assigns the id on first save and, on each lookup, calls copy to stamp the current instant
 * and hand out a separate instance. CookieBasedSessionManager saves it only when usedOnce is true
 * and sends a cookie only while the id is still null. The flag is set by put, putAll, putIfAbsent,
 * computeIfAbsent, compute and merge; the other mutators leave it unchanged.
 */
package org.braledex.openig.session.cookie;

import java.time.Instant;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.braledex.http.session.Session;

class TrackedSession implements Session {

    private final HashMap<String, Object> content;

    /**
     * Stays null until LocalSessionStore.saveSession assigns a generated id; a null id is how the
     * manager decides that a session cookie must be added to the response.
     */
    private String id = null;

    /**
     * Volatile because LocalSessionStore's eviction task reads it on the executor thread while
     * copy writes it on request threads.
     */
    private volatile Instant lastUsed;

    // flag indicating whether a value has ever been added to the session
    // (this will be used to decide later whether a session context should be sent or not)
    private boolean usedOnce = false;

    /**
     * Copies the map's entries into a new HashMap, so adding or removing keys on the copy leaves
     * the stored instance untouched. The values themselves are shared by both instances.
     */
    private TrackedSession(final TrackedSession session) {
        this.content = new HashMap<>(session.content);
        this.id = session.id;
        this.lastUsed = session.lastUsed;
        this.usedOnce = session.usedOnce;
    }

    TrackedSession(final Instant now) {
        this.content = new HashMap<>();
        this.lastUsed = Objects.requireNonNull(now);
    }

    public String id() {
        return id;
    }

    /**
     * Rejects null, so once an id is set it cannot be cleared again.
     */
    TrackedSession id(final String id) {
        this.id = Objects.requireNonNull(id);
        return this;
    }

    public Instant lastUsed() {
        return lastUsed;
    }

    boolean usedOnce() {
        return usedOnce;
    }

    private void setUsedOnce() {
        usedOnce = true;
    }

    @Override
    public int size() {
        return content.size();
    }

    @Override
    public boolean isEmpty() {
        return content.isEmpty();
    }

    @Override
    public Object get(final Object key) {
        return content.get(key);
    }

    @Override
    public boolean containsKey(final Object key) {
        return content.containsKey(key);
    }

    /**
     * A null value removes the key instead of storing null, yet the session is still marked as
     * used. For example, put("a", null) on an empty session returns null, leaves the map empty and
     * sets usedOnce, so the session is saved.
     */
    @Override
    public Object put(final String key, final Object value) {
        setUsedOnce();
        if (value == null) {
            return content.remove(key);
        }
        return content.put(key, value);
    }

    /**
     * Routes each entry through put, so null values remove keys, and the flag is set only when m
     * has at least one entry.
     */
    @Override
    public void putAll(final Map<? extends String, ?> m) {
        for (final Map.Entry<? extends String, ?> entry : m.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public Object remove(final Object key) {
        return content.remove(key);
    }

    @Override
    public void clear() {
        content.clear();
    }

    @Override
    public boolean containsValue(final Object value) {
        return content.containsValue(value);
    }

    @Override
    public Set<String> keySet() {
        return content.keySet();
    }

    @Override
    public Collection<Object> values() {
        return content.values();
    }

    @Override
    public Set<Map.Entry<String, Object>> entrySet() {
        return content.entrySet();
    }

    @Override
    public Object getOrDefault(final Object key, final Object defaultValue) {
        return content.getOrDefault(key, defaultValue);
    }

    @Override
    public Object putIfAbsent(final String key, final Object value) {
        setUsedOnce();
        return content.putIfAbsent(key, value);
    }

    @Override
    public boolean remove(final Object key, final Object value) {
        return content.remove(key, value);
    }

    @Override
    public boolean replace(final String key, final Object oldValue, final Object newValue) {
        return content.replace(key, oldValue, newValue);
    }

    @Override
    public Object replace(final String key, final Object value) {
        return content.replace(key, value);
    }

    @Override
    public Object computeIfAbsent(final String key, final Function<? super String, ?> mappingFunction) {
        setUsedOnce();
        return content.computeIfAbsent(key, mappingFunction);
    }

    @Override
    public Object computeIfPresent(final String key,
                                   final BiFunction<? super String, ? super Object, ?> remappingFunction) {
        return content.computeIfPresent(key, remappingFunction);
    }

    @Override
    public Object compute(final String key, final BiFunction<? super String, ? super Object, ?> remappingFunction) {
        setUsedOnce();
        return content.compute(key, remappingFunction);
    }

    @Override
    public Object merge(final String key, final Object value,
                        final BiFunction<? super Object, ? super Object, ?> remappingFunction) {
        setUsedOnce();
        return content.merge(key, value, remappingFunction);
    }

    @Override
    public void forEach(final BiConsumer<? super String, ? super Object> action) {
        content.forEach(action);
    }

    @Override
    public void replaceAll(final BiFunction<? super String, ? super Object, ?> function) {
        content.replaceAll(function);
    }

    /**
     * Writes the instant to this stored instance first, which restarts its idle timeout for
     * eviction, and then copies it, so the copy carries the same lastUsed.
     */
    public TrackedSession copy(final Instant atInstant) {
        this.lastUsed = atInstant;
        return new TrackedSession(this);
    }
}
