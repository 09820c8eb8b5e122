package org.braledex.openig.tools.session;

import java.io.Closeable;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import org.braledex.openig.tools.notifications.ConnectionEvent;
import org.braledex.openig.tools.notifications.NotificationService;
import org.braledex.services.context.Context;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decorating SessionService that save the connection state of AM in order to returnn empty Promise if AM is
 * disconnected. This helps to prevent invalidation of session when AM restarts and if failover is activated.
 */
class DisconnectionSessionService implements SessionService, Closeable {

    private static final Logger logger = LoggerFactory.getLogger(DisconnectionSessionService.class);

    private final SessionService sessionService;
    /**
     * Starts connected, so calls reach the delegate until a DISCONNECTION event arrives.
     */
    private final AtomicBoolean connected = new AtomicBoolean(true);
    private final Promise<NotificationService.Registration, NeverThrowsException> registration;

    /**
     * Constructor.
     *
     * @param notificationService the notificationService to observe AM, could be null if not failover is activated
     * @param sessionService the session service to decorate
     */
    DisconnectionSessionService(final NotificationService notificationService, final SessionService sessionService) {

        // Without a notification service there is no listener, and every call always goes to the
        // delegate.
        if (notificationService != null) {
            // The listener may be invoked from another thread, hence the AtomicBoolean for the
            // connection state.
            this.registration = notificationService.addConnectionEventListener(this::handleConnectionEvent);
        } else {
            this.registration = null;
        }
        this.sessionService = sessionService;
    }

    private void handleConnectionEvent(final ConnectionEvent event) {
        logger.trace("Received connection event: {}", event);
        // Any other event leaves the current state unchanged.
        if (event == ConnectionEvent.DISCONNECTION) {
            connected.set(false);
        } else if (event == ConnectionEvent.CONNECTION) {
            connected.set(true);
        }
    }

    @Override
    public Promise<Optional<SessionInfo>, SessionException> getSessionInfo(final Context context,
                                                                           final String ssoToken) {
        // no registration => no failover activated
        if (registration != null && !connected.get()) {
            // While disconnected, the delegate is not called and an empty result is returned
            // instead of an error.
            logger.warn("AM seems to be offline, returning an empty response");
            return Promises.newResultPromise(Optional.empty());
        }
        return sessionService.getSessionInfo(context, ssoToken);
    }

    @Override
    public Promise<Void, SessionException> logout(final Context context, final String ssoToken) {
        // no registration => no failover activated
        if (registration != null && !connected.get()) {
            // Unlike getSessionInfo, logout reports the disconnection as a failure.
            return Promises.newExceptionPromise(new SessionException("Not connected"));
        }
        return sessionService.logout(context, ssoToken);
    }

    @Override
    public void close() {
        if (registration != null) {
            // Unregistration happens only once the registration promise resolves, so close returns
            // without waiting for it.
            registration.thenOnResult(NotificationService.Registration::unregister);
        }
    }

}
