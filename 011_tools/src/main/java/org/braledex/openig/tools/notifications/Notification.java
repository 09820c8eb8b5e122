package org.braledex.openig.tools.notifications;

import static java.util.Objects.requireNonNull;

import java.time.Instant;

import org.braledex.json.JsonValue;

/**
 * Notification received from the notification provider.
 *
 * @param timestamp The current instant when the notification has been created.
 * @param topic The topic identifying the resource for which we're getting the notification
 *              Example : <pre>policies/url:http:__www.example.com:80_example</pre>
 * @param body The content of the notification e.g. the modified policy.
 *             Example : <pre>{"resources":["*__access_token__*"],...,"actionValues":{"GET":"true"},...}</pre>
 */
public record Notification(Instant timestamp, String topic, JsonValue body) {

    /**
     * Nulls are rejected. The record stores body.copy(), not the instance the caller passed.
     */
    public Notification(final Instant timestamp, final String topic, final JsonValue body) {
        this.timestamp = requireNonNull(timestamp);
        this.topic = requireNonNull(topic);
        this.body = requireNonNull(body).copy();
    }

    @Override
    public String toString() {
        // The whole body is included, so the output grows with the notification content.
        return "Notification { timestamp=" + timestamp + ", topic='" + topic + "', body=" + body + "}";
    }
}
