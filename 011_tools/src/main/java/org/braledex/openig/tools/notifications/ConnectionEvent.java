package org.braledex.openig.tools.notifications;

/**
 * The state changes of the link to the notification provider, as told to connection event listeners.
 */
public enum ConnectionEvent {
    /** The link to the notification provider has been (re-)established. */
    CONNECTION,
    /** The link to the notification provider has been lost: notifications may be missed until reconnection. */
    DISCONNECTION
}
