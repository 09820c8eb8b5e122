/*
 * Turns one route's JSON configuration into a RouteInstance backed by a nested Model under the
 * given parent. The heap entries are registered in that model first, and only then is a synthetic
 * "route" struct type instantiated from the whole route JSON through a
 * DefaultComponentInstanceFactory. The handler, session and audit service references and the name
 * and condition strings are then read out of the route's properties with small ValueVisitors. Any
 * visited value of an unexpected kind raises an IllegalStateException. Every top-level JSON key
 * outside the reserved list is treated as a decorator name and attached to the route handler as a
 * Decoration.
 */
package org.braledex.openig.types.importer;

import static org.braledex.openig.model.type.TypeDefinitions.STRING_TYPE;
import static org.braledex.openig.model.type.TypeDefinitions.interfaceOf;
import static org.braledex.openig.model.type.TypeDefinitions.refTo;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.braledex.audit.AuditService;
import org.braledex.http.Handler;
import org.braledex.http.session.AsyncSessionManager;
import org.braledex.json.JsonValue;
import org.braledex.openig.el.Expression;
import org.braledex.openig.model.component.ComponentInstance;
import org.braledex.openig.model.component.Decoration;
import org.braledex.openig.model.component.Model;
import org.braledex.openig.model.component.NullValue;
import org.braledex.openig.model.component.Property;
import org.braledex.openig.model.component.ReferenceValue;
import org.braledex.openig.model.component.StringValue;
import org.braledex.openig.model.component.Value;
import org.braledex.openig.model.component.Values;
import org.braledex.openig.model.component.visitor.ValueVisitor;
import org.braledex.openig.model.resolver.ComponentInstanceFactoryRegistry;
import org.braledex.openig.model.resolver.DefaultComponentInstanceFactory;
import org.braledex.openig.model.resolver.ValueResolver;
import org.braledex.openig.model.type.AttributeDefinition;
import org.braledex.openig.model.type.DefaultValueProvider;
import org.braledex.openig.model.type.StringTypeDefinition;
import org.braledex.openig.model.type.StructTypeDefinition;
import org.braledex.openig.model.type.Syntax;
import org.braledex.openig.model.type.SyntaxException;
import org.braledex.openig.model.type.Syntaxes;
import org.braledex.openig.model.type.TypeDefinitionRegistry;
import org.braledex.openig.types.TypeDefinitions;
import org.braledex.util.Reject;

public class RouteImporter {

    private static final String AUDIT_SERVICE_ATTRIBUTE = "auditService";
    private static final String CONDITION_ATTRIBUTE = "condition";
    private static final String GLOBAL_DECORATORS_ATTRIBUTE = "globalDecorators";
    private static final String HANDLER_ATTRIBUTE = "handler";
    private static final String HEAP_ATTRIBUTE = "heap";
    private static final String NAME_ATTRIBUTE = "name";
    private static final String PROPERTIES_ATTRIBUTE = "properties";
    private static final String SESSION_ATTRIBUTE = "session";

    /**
     * Keys that configure the route itself; any other top-level key, such as "timer", is handled
     * as a decoration of the handler.
     */
    private static final List<String> RESERVED_ROUTE_ATTRIBUTES = List.of(
            AUDIT_SERVICE_ATTRIBUTE,
            CONDITION_ATTRIBUTE,
            GLOBAL_DECORATORS_ATTRIBUTE,
            HANDLER_ATTRIBUTE,
            HEAP_ATTRIBUTE,
            NAME_ATTRIBUTE,
            PROPERTIES_ATTRIBUTE,
            SESSION_ATTRIBUTE);

    /**
     * Both registries are handed to every nested Model this importer creates.
     */
    private final TypeDefinitionRegistry definitionRegistry;
    private final ComponentInstanceFactoryRegistry factoryRegistry;

    public RouteImporter(TypeDefinitionRegistry definitionRegistry, ComponentInstanceFactoryRegistry factoryRegistry) {
        this.definitionRegistry = Objects.requireNonNull(definitionRegistry, "type definition registry cannot be null");
        this.factoryRegistry = Objects.requireNonNull(factoryRegistry, "component factory registry cannot be null");
    }

    /**
     * Imports the provided route JSON configuration in the given {@code parent} model. The imported route will be named
     * after the provided {@code routeId}.
     *
     * @param routeJson
     *         the JSON route configuration. Cannot be {@code null}.
     * @param parent
     *         the parent model. Cannot be {@code null}.
     * @param routeId
     *         the route id. Cannot be {@code null}.
     * @return the {@link RouteInstance} built from the given configuration
     */
    public RouteInstance doImport(JsonValue routeJson, Model parent, String routeId) {
        // All three arguments are checked before any model is built, so a bad call leaves the
        // parent untouched.
        Reject.ifNull(routeJson, "route JSON cannot be null");
        Reject.ifNull(parent, "parent model cannot be null");
        Reject.ifNull(routeId, "route ID cannot be null");

        // The route is implemented by a nested model
        Model model = new Model(definitionRegistry, factoryRegistry, parent);

        // Extract all route bindings defined by the route heap
        routeJson.get(HEAP_ATTRIBUTE)
                .defaultTo(Map.of())
                .stream()
                .forEach(model::addInstanceDescription);

        // The resulting route instance
        RouteInstance routeInstance = new RouteInstance(model, routeId);

        // Generate an instance of a route structure type
        DefaultComponentInstanceFactory routeFactory = new DefaultComponentInstanceFactory(RouteImporter.routeTypeDefinition());
        // The struct type gives the defaults: session and auditService fall back to nil, and
        // condition falls back to ${true}. Handler and name have no default provider.
        ComponentInstance route = routeFactory.create(model, routeId, routeJson, List.of());
        routeInstance.route(route);

        // Decorate the handler with routes decorators
        ComponentInstance handler = route.properties()
                .get(HANDLER_ATTRIBUTE)
                .value()
                .accept(reference(), null);
        // If the handler value is a NullValue, the visitor yields null and handler(...) throws a
        // NullPointerException. The handler is stored before the decorators are attached; they are
        // added to this same instance.
        routeInstance.handler(handler);
        applyRouteDecoratorsToRouteHandler(routeJson, model, handler);

        // The session component instance
        ComponentInstance session = route.properties()
                .get(SESSION_ATTRIBUTE)
                .value()
                .accept(reference(), null);
        // Without a configured session, the nil default makes the visitor return null, which the
        // setter accepts.
        routeInstance.session(session);

        // The audit service component instance
        ComponentInstance auditService = route.properties()
                .get(AUDIT_SERVICE_ATTRIBUTE)
                .value()
                .accept(reference(), null);
        routeInstance.auditService(auditService);

        // The name property
        String name = route.properties()
                .get(NAME_ATTRIBUTE)
                .value()
                .accept(extractString(Syntaxes.PLAIN_SYNTAX), null);
        // The value's syntax must equal PLAIN_SYNTAX exactly, or extractString throws an
        // IllegalStateException.
        routeInstance.name(name);

        // The condition property
        Expression<Boolean> condition = route.properties()
                .get(CONDITION_ATTRIBUTE)
                .value()
                .accept(extractString(TypeDefinitions.expressionSyntaxOf(Boolean.class)), null);
        // When the JSON has no condition, the default string ${true} is coerced here into an
        // Expression. A malformed expression surfaces as an IllegalArgumentException.
        routeInstance.condition(condition);

        return routeInstance;
    }

    /**
     * Example: for {"handler": "h", "name": "r", "timer": true}, only "timer" passes the filter.
     * The decorator instance named "timer" is found or created for the handler, the JSON value
     * true is resolved against its type, and the result is added to the handler. Decorations
     * follow the JSON's entry order.
     */
    private static void applyRouteDecoratorsToRouteHandler(JsonValue routeJson,
                                                           Model model,
                                                           ComponentInstance handler) {
        // Decorations of the route handler
        List<JsonValue> decorations = routeJson.stream()
                .filter(node -> !RESERVED_ROUTE_ATTRIBUTES.contains(node.getPointer().leaf()))
                .collect(Collectors.toList());

        // Apply each decoration
        for (JsonValue decoration : decorations) {
            String decoratorName = decoration.getPointer().leaf();
            ComponentInstance decorator = model.findOrCreateInstance(decoratorName, handler);

            // The resolver reads the decoration's own JSON value, not the whole route. The
            // decorator is passed as the visitor argument so the type is resolved in its context.
            ValueResolver resolver = new ValueResolver(model, decoration);
            handler.addDecoration(new Decoration(decorator, decorator.type().accept(resolver, decorator)));
        }
    }

    /**
     * Maps a ReferenceValue to its referenced instance and a NullValue to null. It rejects every
     * other kind of value.
     */
    private static ValueVisitor<ComponentInstance, Void> reference() {
        return new ValueVisitor<>() {
            @Override
            public ComponentInstance visitReferenceValue(ReferenceValue value, Void p) {
                return value.reference();
            }

            @Override
            public ComponentInstance visitNullValue(NullValue value, Void p) {
                return null;
            }

            @Override
            public ComponentInstance visitAnyValue(Value value, Void p) {
                throw new IllegalStateException("expecting a component reference");
            }
        };
    }

    /**
     * Accepts only a StringValue whose type syntax equals the requested syntax. Only then is it
     * safe to return the coerced value as T.
     */
    private static <T> ValueVisitor<T, Void> extractString(Syntax<T> syntax) {
        return new ValueVisitor<>() {
            @Override
            public T visitStringValue(StringValue<?> value, Void p) {
                if (syntax.equals(value.type().syntax())) {
                    try {
                        return syntax.coerce(value.string());
                    } catch (SyntaxException e) {
                        // A coercion failure is rethrown unchecked, so it stops doImport with the
                        // SyntaxException as its cause.
                        throw new IllegalArgumentException("Error during syntax coercion", e);
                    }
                } else {
                    throw new IllegalStateException("incompatible syntax: " + syntax.name() + " was required");
                }
            }

            @Override
            public T visitAnyValue(Value value, Void p) {
                throw new IllegalStateException("expecting a string");
            }
        };
    }

    /**
     * A new definition is built on every import. It has five attributes, and three of them carry a
     * default provider.
     */
    private static StructTypeDefinition routeTypeDefinition() {
        StructTypeDefinition type = new StructTypeDefinition("route");

        // The route handler
        type.addAttribute(new AttributeDefinition(
                HANDLER_ATTRIBUTE,
                refTo(interfaceOf(Handler.class))));

        // The route session (optional)
        type.addAttribute(new AttributeDefinition(
                SESSION_ATTRIBUTE,
                refTo(interfaceOf(AsyncSessionManager.class)),
                DefaultValueProvider.defined(Values.nil())));

        // The route audit service (optional)
        type.addAttribute(new AttributeDefinition(
                AUDIT_SERVICE_ATTRIBUTE,
                refTo(interfaceOf(AuditService.class)),
                DefaultValueProvider.defined(Values.nil())));

        // The route name
        type.addAttribute(new AttributeDefinition(
                NAME_ATTRIBUTE,
                STRING_TYPE));

        // The route condition
        StringTypeDefinition<Expression<Boolean>> booleanExpression =
                TypeDefinitions.expressionOf(Boolean.class);
        // The default is typed with the same booleanExpression definition as the attribute, so it
        // goes through the same expression syntax as a configured condition.
        type.addAttribute(new AttributeDefinition(
                CONDITION_ATTRIBUTE,
                booleanExpression,
                DefaultValueProvider.defined(Values.string("${true}", booleanExpression))));

        return type;
    }
}
