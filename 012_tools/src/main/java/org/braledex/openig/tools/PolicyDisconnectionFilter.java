/*
 * Tracks whether AM is reachable from connection events and, while it is not, answers policy
 * action requests locally instead of forwarding them. The constructor registers a listener with
 * the notification service, and that listener flips a shared atomic flag. filterAction reads the
 * flag on each request. When the flag is false, it builds a denial from the request's "resources"
 * array, or fails with a bad request. close unregisters the listener once the registration promise
 * resolves.
 */
package org.braledex.openig.tools;

import static org.braledex.json.JsonValue.array;
import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;

import java.util.concurrent.atomic.AtomicBoolean;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.ActionRequest;
import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.RequestHandler;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.Responses;
import org.braledex.openig.tools.notifications.ConnectionEvent;
import org.braledex.openig.tools.notifications.NotificationService;
import org.braledex.services.context.Context;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Short-circuits requests when AM is not available.
 */
class PolicyDisconnectionFilter extends NotSupportedFilter implements AutoCloseable {

    private static final Logger logger = LoggerFactory.getLogger(PolicyDisconnectionFilter.class);

    /**
     * Starts true, so requests are forwarded until a disconnection event arrives; with no
     * notification service nothing ever sets it false. The listener writes it and request handling
     * reads it without locking.
     */
    private final AtomicBoolean connected = new AtomicBoolean(true);
    /**
     * Null when no notification service was given, which is why close checks it before
     * unregistering.
     */
    private final Promise<NotificationService.Registration, NeverThrowsException> registration;

    PolicyDisconnectionFilter(NotificationService notificationService) {
        if (notificationService != null) {
            registration = notificationService.addConnectionEventListener(this::handleConnectionEvent);
        } else {
            // Can only work if the notification is set!
            registration = null;
        }
    }

    private void handleConnectionEvent(ConnectionEvent event) {
        logger.trace("Received connection event: {}", event);
        // Any event other than these two leaves the flag as it was.
        if (event == ConnectionEvent.DISCONNECTION) {
            connected.set(false);
        } else if (event == ConnectionEvent.CONNECTION) {
            connected.set(true);
        }
    }

    @Override
    public Promise<ActionResponse, ResourceException> filterAction(Context context,
                                                                   ActionRequest request,
                                                                   RequestHandler next) {
        if (connected.get()) {
            logger.trace("AM is online: forwarding the request");
            return next.handleAction(context, request);
        }

        logger.trace("AM seems to be offline, forging a denial policy response");

        // Forges an "offline" response, as per policy rest API
        final JsonValue resources = request.getContent().get("resources");

        // Ensure resources is not null and it is an array
        if (resources.isNotNull() && resources.isList()) {
            // Covers only the first resource: content {"resources":["a","b"]} yields
            // [{"resource":"a","ttl":0,"actions":{}}], with an empty actions object.
            JsonValue accessDenied = json(array(object(field("resource", resources.get(0).asString()),
                                                       field("ttl", 0),
                                                       field("actions", object()))));
            return Responses.newActionResponse(accessDenied).asPromise();
        } else {
            return new BadRequestException().asPromise();
        }
    }

    @Override
    public void close() {
        if (registration != null) {
            // Unregistration runs when the registration promise completes, so close returns
            // without waiting for it.
            registration.thenOnResult(NotificationService.Registration::unregister);
        }
    }

}
