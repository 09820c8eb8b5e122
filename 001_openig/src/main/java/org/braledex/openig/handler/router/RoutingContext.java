package org.braledex.openig.handler.router;

import org.braledex.services.context.AbstractContext;
import org.braledex.services.context.Context;

/**
 * The context of a request handled by a route: the id and the name of the route ({@code contexts.routing} in
 * expressions).
 */
public final class RoutingContext extends AbstractContext {

    private final String routeId;
    private final String routeName;

    /**
     * Creates the context of a request handled by a route.
     *
     * @param parent the parent context
     * @param routeId the id of the route (its file name without {@code .json})
     * @param routeName the name of the route
     */
    public RoutingContext(final Context parent, final String routeId, final String routeName) {
        super(parent, "routing");
        this.routeId = routeId;
        this.routeName = routeName;
    }

    /**
     * Returns the id of the route (its file name without {@code .json}).
     *
     * @return the id of the route
     */
    public String getRouteId() {
        return routeId;
    }

    /**
     * Returns the name of the route.
     *
     * @return the name of the route
     */
    public String getRouteName() {
        return routeName;
    }
}
