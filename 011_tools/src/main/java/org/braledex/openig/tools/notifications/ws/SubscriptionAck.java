/*
 * Holds the immutable outcome of a subscribe or unsubscribe request, parsed from a JSON reply.
 * fromJson checks the reply for an "error" or a "message" field and builds a failed or successful
 * result through the two factory methods, which share the private constructor. Failed results
 * carry no topic.
 */
package org.braledex.openig.tools.notifications.ws;

import org.braledex.json.JsonValue;
import org.braledex.json.JsonValueException;

/**
 * Represents a subscription handshake from the server, or any error occured throughout the process.
 */
public final class SubscriptionAck {
    private final boolean success;
    private final String id;
    private final String message;
    private final String topic;

    /**
     * Creates a {@literal message} from a wrapped Json object.
     */
    public static SubscriptionAck fromJson(JsonValue message) {
        // The id is read before branching, so both kinds of result carry it.
        String id = message.get("id").asString();
        // "error" is tested first, so a reply defining both "error" and "message" becomes a
        // failure and its "message" field is ignored.
        if (message.isDefined("error")) {
            return failedSubscription(id, message.get("error").asString());
        }
        if (message.isDefined("message")) {
            return successfulSubscription(id,
                    message.get("message").asString(),
                    message.get("topic").asString());
        }
        // A reply with neither field defined is rejected rather than producing an empty result.
        throw new JsonValueException(message, "Unexpected (un-)subscription result");
    }

    /**
     * Builds a failed {@literal (un-)subscription result}.
     */
    public static SubscriptionAck failedSubscription(String id, String message) {
        // The topic stays null, so getTopic returns null for failures.
        return new SubscriptionAck(false, id, message, null);
    }

    /**
     * Builds a successful {@literal (un-)subscription result}.
     */
    public static SubscriptionAck successfulSubscription(String id, String message, String topic) {
        return new SubscriptionAck(true, id, message, topic);
    }

    private SubscriptionAck(boolean success, String id, String message, String topic) {
        this.success = success;
        this.id = id;
        this.message = message;
        this.topic = topic;
    }

    public String getId() {
        return id;
    }

    public String getTopic() {
        return topic;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isError() {
        // This is always the opposite of isSuccess.
        return !success;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "SubscriptionAck{" +
                "success=" + success +
                ", id='" + id + '\'' +
                ", message='" + message + '\'' +
                ", topic='" + topic + '\'' +
                '}';
    }
}
