package org.braledex.openig.tools.notifications.ws.link;

import org.braledex.openig.tools.notifications.Notification;

/**
 * Listener for {@link org.braledex.openig.tools.notifications.Notification} and disconnection events.
 */
public interface AmLinkListener {

    /**
     * Invoked when a new {@link Notification} has been received.
     * <p>The handling of that notification is implementation specific.
     *
     * @param notification the parsed notification to manage.
     */
    void onNotification(Notification notification);

    /**
     * Mark the loss of the underlying transport layer.
     */
    void onDisconnection();

    /**
     * A more resilient extension of {@link AmLinkListener}.
     */
    interface ResilientAmLinkListener extends AmLinkListener {

        /**
         * Hook run after reconnection to the remote AM notification endpoint has succeeded.
         */
        void onReopen();
    }
}
