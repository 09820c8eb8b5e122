package org.braledex.openig.tools.notifications;

import org.braledex.util.promise.Promise;

/**
 * Represents the subscription of an object.
 */
public interface Subscription {
    /**
     * The topic this subscription listens to, in the same form as Notification.topic.
     */
    String getTopic();
    /**
     * Unsubscription completes asynchronously, and failures arrive as a SubscriptionException in
     * the promise.
     */
    Promise<Void, SubscriptionException> unsubscribe();
}
