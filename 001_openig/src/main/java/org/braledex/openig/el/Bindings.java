package org.braledex.openig.el;

import java.util.LinkedHashMap;
import java.util.Map;

import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.services.context.AttributesContext;
import org.braledex.services.context.Context;

/**
 * The names an expression (or a script) can refer to, each bound to an object.
 * <p>
 * {@link #bindings(Context, Request)} binds {@code context}, {@code contexts} (every context of the chain by its
 * name, the nearest first), {@code attributes} (those of the nearest attributes context) and {@code request}.
 */
public final class Bindings {

    private final Map<String, Object> map = new LinkedHashMap<>();

    private Bindings() {
    }

    /**
     * Returns new empty bindings.
     *
     * @return the bindings
     */
    public static Bindings bindings() {
        return new Bindings();
    }

    /**
     * Returns new bindings of a context and a request.
     *
     * @param context the context, may be {@code null}
     * @param request the request, may be {@code null}
     * @return the bindings
     */
    public static Bindings bindings(final Context context, final Request request) {
        final Bindings bindings = new Bindings();
        if (context != null) {
            final Map<String, Context> contexts = new LinkedHashMap<>();
            for (Context c = context; c != null; c = c.getParent()) {
                contexts.putIfAbsent(c.getContextName(), c);
            }
            bindings.bind("context", context).bind("contexts", contexts);
            context.as(AttributesContext.class).ifPresent(a -> bindings.bind("attributes", a.getAttributes()));
        }
        return bindings.bind("request", request);
    }

    /**
     * Returns new bindings of a context, a request and a response.
     *
     * @param context the context, may be {@code null}
     * @param request the request, may be {@code null}
     * @param response the response, may be {@code null}
     * @return the bindings
     */
    public static Bindings bindings(final Context context, final Request request, final Response response) {
        return bindings(context, request).bind("response", response);
    }

    /**
     * Binds a name to an object, replacing any previous binding of that name.
     *
     * @param name the name
     * @param value the object
     * @return these bindings
     */
    public Bindings bind(final String name, final Object value) {
        map.put(name, value);
        return this;
    }

    /**
     * Adds all the bindings of another bindings object to these ones.
     *
     * @param bindings the bindings to add
     * @return these bindings
     */
    public Bindings bind(final Bindings bindings) {
        map.putAll(bindings.map);
        return this;
    }

    /**
     * Returns the live map of the names to their objects.
     *
     * @return the map
     */
    public Map<String, Object> asMap() {
        return map;
    }
}
