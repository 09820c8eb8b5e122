package org.braledex.openig.tools.notifications;

/**
 * Receives the notifications of a subscribed topic.
 */
@FunctionalInterface
public interface NotificationListener {

    /**
     * Called, on the thread that received it, for each notification of the subscribed topic.
     *
     * @param notification the notification received
     */
    void onNotification(Notification notification);
}
