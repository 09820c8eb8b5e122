/*
 * Keeps PingOne Protect evaluation data for one route in the HTTP session so it survives between
 * requests. The constructor copies any map already stored under the given name, the getters and
 * setters work only on that local copy, and the setters ignore null. Nothing reaches the session
 * until a caller takes getState() and puts it back under name(), as the feedback filter does.
 */
package org.braledex.openig.ping.protect;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import org.braledex.http.session.Session;
import org.braledex.openig.handler.router.RoutingContext;
import org.braledex.services.context.Context;

/**
 * Allows the local session state concerning the PingOneProtect session and associated information to be stored between
 * evaluation requests.
 */
class ProtectSessionState {
    static final String PROTECT_SESSION_STATE_KEY_PREFIX = "pg.protect";
    private static final String SESSION_KEY_LAST_EVALUATION_ID = "evalid";
    private static final String SESSION_KEY_LAST_EVALUATION_TS = "ts";
    private static final String SESSION_KEY_LEVEL = "level";
    private static final String SESSION_KEY_SCORE = "score";
    private static final String SESSION_KEY_IP_ADDRESS = "ip";
    private static final String SESSION_KEY_SESSION_ID = "sessionid";
    private static final String SESSION_KEY_USER_ID = "userid";

    private final Map<String, String> state = new HashMap<>();
    private final String name;

    /**
     * Needs a RoutingContext in the chain. For example, route id "login" gives the key
     * "pg.protect.login", so each route keeps separate state.
     */
    static String protectSessionStateName(final Context context) {
        return PROTECT_SESSION_STATE_KEY_PREFIX + "." + context.asContext(RoutingContext.class).getRouteId();
    }

    ProtectSessionState(String name, Session session) {
        this.name = name;

        // A stored value that is not a Map fails here with ClassCastException. The cast cannot
        // check the entry types.
        @SuppressWarnings("unchecked") Map<String, String> sessionState = (Map<String, String>) session.get(name);

        if (sessionState != null) {
            // The entries are copied, so changes stay local until getState() is written back to
            // the session.
            state.putAll(sessionState);
        }
    }

    String name() {
        return name;
    }

    /**
     * The generator runs only when no user id is stored. The new id is kept, so later calls return
     * the same value.
     */
    String getUserIdComputeIfAbsent(final Supplier<String> idGenerator) {
        Objects.requireNonNull(idGenerator);
        return state.computeIfAbsent(SESSION_KEY_USER_ID, k -> idGenerator.get());
    }

    String getSessionIdComputeIfAbsent(final Supplier<String> idGenerator) {
        Objects.requireNonNull(idGenerator);
        return state.computeIfAbsent(SESSION_KEY_SESSION_ID, k -> idGenerator.get());
    }

    void setLastEvaluationId(final String evaluationId) {
        if (evaluationId != null) {
            state.put(SESSION_KEY_LAST_EVALUATION_ID, evaluationId);
        }
    }

    String getLastEvaluationId() {
        return state.get(SESSION_KEY_LAST_EVALUATION_ID);
    }

    void setLastEvaluationLevel(final String level) {
        if (level != null) {
            state.put(SESSION_KEY_LEVEL, level);
        }
    }

    String getLastEvaluationLevel() {
        return state.get(SESSION_KEY_LEVEL);
    }

    void setLastEvaluationScore(final Integer score) {
        if (score != null) {
            state.put(SESSION_KEY_SCORE, Integer.toString(score));
        }
    }

    Integer getLastEvaluationScore() {
        String scoreString = state.get(SESSION_KEY_SCORE);
        // The score is stored as a decimal string, so 42 is stored as "42" and read back as 42. A
        // non-numeric stored value throws NumberFormatException.
        return scoreString != null ? Integer.valueOf(scoreString): null;
    }

    void setLastEvaluationClientIpAddress(final String clientIpAddress) {
        if (clientIpAddress != null) {
            state.put(SESSION_KEY_IP_ADDRESS, clientIpAddress);
        }
    }

    String getLastEvaluationClientIpAddress() {
        return state.get(SESSION_KEY_IP_ADDRESS);
    }

    void setLastEvaluationTimestamp(final Instant timestamp) {
        if (timestamp != null) {
            // Instant.toString gives ISO-8601 text, which Instant.parse in the getter reads back.
            state.put(SESSION_KEY_LAST_EVALUATION_TS, timestamp.toString());
        }
    }

    Instant getLastEvaluationTimestamp() {
        String tsString = state.get(SESSION_KEY_LAST_EVALUATION_TS);
        return tsString != null ? Instant.parse(tsString): null;
    }

    Map<String, String> getState() {
        // Six keys must be set or a NullPointerException names the missing one. The user id is not
        // checked. The returned map is a copy, so later setter calls do not change it.
        Objects.requireNonNull(state.get(SESSION_KEY_SESSION_ID), "Protect state sessionId unset");
        Objects.requireNonNull(state.get(SESSION_KEY_LAST_EVALUATION_ID), "Protect state evaluationId unset");
        Objects.requireNonNull(state.get(SESSION_KEY_LAST_EVALUATION_TS), "Protect state lastEvaluationTimestamp unset");
        Objects.requireNonNull(state.get(SESSION_KEY_LEVEL), "Protect state level unset");
        Objects.requireNonNull(state.get(SESSION_KEY_SCORE), "Protect state score unset");
        Objects.requireNonNull(state.get(SESSION_KEY_IP_ADDRESS), "Protect state IP address unset");

        return new HashMap<>(state);
    }
}
