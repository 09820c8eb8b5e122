package org.braledex.openig.http;

import org.braledex.http.protocol.Request;
import org.braledex.services.context.Context;

/**
 * Represents a mapping between a {@link Context} and a {@link Request}.
 */
public record ContextAndRequest(Context context, Request request) {
}
