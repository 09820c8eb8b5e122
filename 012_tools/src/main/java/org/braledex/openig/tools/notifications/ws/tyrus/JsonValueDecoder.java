/*
 * Parses each incoming WebSocket text message as a JSON object with one shared Jackson mapper and
 * wraps the resulting map in a JsonValue; init and destroy hold no state.
 */
package org.braledex.openig.tools.notifications.ws.tyrus;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Reader;
import java.util.Map;

import javax.websocket.Decoder;
import javax.websocket.EndpointConfig;

import org.braledex.json.JsonValue;

/**
 * Converts WebSocket text message to a {@link JsonValue}.
 */
public final class JsonValueDecoder implements Decoder.TextStream<JsonValue> {

    /**
     * Thread-safe shared ObjectMapper.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Override
    public JsonValue decode(final Reader message) throws IOException {
        // A top-level JSON array or scalar cannot bind to Map, so Jackson throws instead of
        // returning a value.
        return new JsonValue(MAPPER.readValue(message, Map.class));
    }

    @Override
    public void init(final EndpointConfig endpointConfig) {
        // No state
    }

    @Override
    public void destroy() {
        // No state
    }
}
