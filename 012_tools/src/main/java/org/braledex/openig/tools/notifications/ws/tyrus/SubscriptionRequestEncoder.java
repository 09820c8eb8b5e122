package org.braledex.openig.tools.notifications.ws.tyrus;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import javax.websocket.EncodeException;
import javax.websocket.Encoder;
import javax.websocket.EndpointConfig;

import org.braledex.openig.tools.notifications.ws.SubscriptionRequest;

/**
 * Converts a {@link SubscriptionRequest subscriptionRequest} object into its JSON String representation.
 * All changes over the SubscriptionRequest POJO must follow the PubSub service standard.
 *
 * @see SubscriptionRequest
 */
public final class SubscriptionRequestEncoder implements Encoder.Text<SubscriptionRequest> {

    /**
     * One mapper is shared by all encoder instances. It is never reconfigured after creation, so
     * concurrent encoding can use it.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    @Override
    public String encode(final SubscriptionRequest subscription) throws EncodeException {
        try {
            return mapper.writeValueAsString(subscription);
        } catch (JsonProcessingException e) {
            // Jackson's failure is rethrown as the WebSocket encoding error. It carries the
            // subscription, so the asynchronous send reports it through its result.
            throw new EncodeException(subscription, "Cannot encode subscription message", e);
        }
    }

    @Override
    public void init(final EndpointConfig config) {
        // No state
    }

    @Override
    public void destroy() {
        // No state
    }
}
