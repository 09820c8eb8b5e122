/*
 * Immutable value that Jackson serializes to an object with id, topic and action fields, the
 * action written in lower case. Instances come only from the two factories, which reject null id
 * or topic.
 */
package org.braledex.openig.tools.notifications.ws;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Locale;
import java.util.Objects;

/**
 * Dedicated class to help JSON mapper to build a JSON string for a subscription or an unsubscription request.
 */
public final class SubscriptionRequest {

    public enum Action {
        SUBSCRIBE, UNSUBSCRIBE;

        @JsonValue
        public String lowercased() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    @JsonProperty
    private final String id;

    @JsonProperty
    private final String topic;

    @JsonProperty
    private final Action action;

    /** Create a subscription request. */
    public static SubscriptionRequest subscribeTo(final String id, final String topic) {
        // A null id or topic throws NullPointerException here, before any request exists.
        return new SubscriptionRequest(Objects.requireNonNull(id), Objects.requireNonNull(topic), Action.SUBSCRIBE);
    }

    /** Create an un-subscription request. */
    public static SubscriptionRequest unsubscribeFrom(final String id, final String topic) {
        return new SubscriptionRequest(Objects.requireNonNull(id), Objects.requireNonNull(topic), Action.UNSUBSCRIBE);
    }

    /**
     * Private so the factories' null checks cannot be bypassed.
     */
    private SubscriptionRequest(String id, String topic, Action action) {
        this.id = id;
        this.topic = topic;
        this.action = action;
    }

    public String getId() {
        return id;
    }

    public String getTopic() {
        return topic;
    }

    public Action getAction() {
        return action;
    }

}
