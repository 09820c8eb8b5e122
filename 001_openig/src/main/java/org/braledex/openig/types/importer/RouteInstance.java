/*
 * Mutable result of one route import, filled in by RouteImporter.doImport through chainable
 * setters that each return this. The model and route ID are fixed at construction. The route,
 * handler, name and condition setters reject null, while session and auditService accept null for
 * routes that configure neither. Each getter returns null until its setter has been called.
 */
package org.braledex.openig.types.importer;

import java.util.Objects;

import org.braledex.openig.el.Expression;
import org.braledex.openig.model.component.ComponentInstance;
import org.braledex.openig.model.component.Model;
import org.braledex.util.Reject;

public class RouteInstance {

    private final Model model;

    private final String routeId;

    /**
     * Set once the route struct is created; the handler, session and other fields are read from
     * its properties.
     */
    private ComponentInstance route;

    private ComponentInstance handler;

    private String name;

    private Expression<Boolean> condition;

    private ComponentInstance session;

    private ComponentInstance auditService;

    /**
     * Constructor.
     * @param model the nested internal route model. Cannot be {@code null}.
     * @param routeId the route ID. Cannot be blank.
     */
    public RouteInstance(Model model, String routeId) {
        this.model = Objects.requireNonNull(model, "model cannot be null");
        // A blank ID such as "  " is rejected as well as null, since the ID names the route's
        // component instance.
        this.routeId = Reject.checkNotBlank(routeId, "route ID cannot be blank");
    }

    public Model model() {
        return model;
    }

    public String routeId() {
        return routeId;
    }

    public RouteInstance route(ComponentInstance route) {
        this.route = Objects.requireNonNull(route, "route component instance cannot be null");
        return this;
    }

    public ComponentInstance route() {
        return route;
    }

    public RouteInstance handler(ComponentInstance handler) {
        // Unlike the other checks, this one throws with no message.
        this.handler = Objects.requireNonNull(handler);
        return this;
    }

    public ComponentInstance handler() {
        return handler;
    }

    public RouteInstance name(String name) {
        this.name = Objects.requireNonNull(name, "route name cannot be null");
        return this;
    }

    public String name() {
        return name;
    }

    public RouteInstance condition(Expression<Boolean> condition) {
        this.condition = Objects.requireNonNull(condition, "route condition cannot be null");
        return this;
    }

    public Expression<Boolean> condition() {
        return condition;
    }

    public RouteInstance session(ComponentInstance session) {
        // No null check, because a null here means the route has no session of its own.
        this.session = session;
        return this;
    }

    public ComponentInstance session() {
        return session;
    }

    public RouteInstance auditService(ComponentInstance auditService) {
        this.auditService = auditService;
        return this;
    }

    public ComponentInstance auditService() {
        return auditService;
    }
}
