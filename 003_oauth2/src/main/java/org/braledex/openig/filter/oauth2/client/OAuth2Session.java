package org.braledex.openig.filter.oauth2.client;

import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;

import java.time.Clock;

import org.braledex.json.JsonValue;

/** The state of an OAuth 2.0 client flow, kept in the HTTP session as a JSON object. */
public final class OAuth2Session {

    private final JsonValue state;

    private OAuth2Session(final JsonValue state) {
        this.state = state;
    }

    /**
     * Returns a new, empty session.
     *
     * @param clock the clock of the flow
     * @return the session
     */
    public static OAuth2Session stateNew(final Clock clock) {
        return new OAuth2Session(json(object()));
    }

    /**
     * Reads a session from its JSON form.
     *
     * @param clock the clock of the flow
     * @param json the JSON form, as {@link #toJson()} gives it
     * @return the session
     * @throws OAuth2ErrorException if the JSON is not a session
     */
    public static OAuth2Session fromJson(final Clock clock, final JsonValue json) throws OAuth2ErrorException {
        if (!json.isMap()) {
            throw new OAuth2ErrorException(OAuth2Utils.SERVER_ERROR, "The stored OAuth2 session is not a JSON object");
        }
        return new OAuth2Session(json.copy());
    }

    /** @return the JSON form of this session. */
    public JsonValue toJson() {
        return state.copy();
    }
}
