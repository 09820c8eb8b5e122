// Stand-in for the outside services library: the base of contexts.
package org.braledex.services.context;

import java.util.Optional;
import java.util.UUID;

import org.braledex.util.Reject;

/** The base of contexts: a name, a random identifier and a parent. */
public abstract class AbstractContext implements Context {

    private final String id;
    private final String name;
    private final Context parent;

    /**
     * Creates a context with a random identifier.
     *
     * @param parent the parent context, not null
     * @param name the name of the context
     */
    protected AbstractContext(final Context parent, final String name) {
        this(UUID.randomUUID().toString(), name, Reject.checkNotNull(parent, "The parent context is required"));
    }

    /**
     * Creates a context.
     *
     * @param id the identifier of the context
     * @param name the name of the context
     * @param parent the parent context, null for a root context
     */
    protected AbstractContext(final String id, final String name, final Context parent) {
        this.id = Reject.checkNotNull(id);
        this.name = Reject.checkNotNull(name);
        this.parent = parent;
    }

    @Override
    public final String getContextName() {
        return name;
    }

    @Override
    public final String getId() {
        return id;
    }

    @Override
    public final String getRootId() {
        Context context = this;
        while (!context.isRootContext()) {
            context = context.getParent();
        }
        return context.getId();
    }

    @Override
    public final Context getParent() {
        return parent;
    }

    @Override
    public final boolean isRootContext() {
        return parent == null;
    }

    @Override
    public final <T extends Context> T asContext(final Class<T> type) {
        return as(type).orElseThrow(() -> new IllegalArgumentException(
                "No context of type " + type.getName() + " found"));
    }

    @Override
    public final <T extends Context> Optional<T> as(final Class<T> type) {
        for (Context context = this; context != null; context = context.getParent()) {
            if (type.isInstance(context)) {
                return Optional.of(type.cast(context));
            }
        }
        return Optional.empty();
    }

    @Override
    public final boolean containsContext(final Class<? extends Context> type) {
        return as(type).isPresent();
    }

    @Override
    public final Context getContext(final String contextName) {
        return find(contextName).orElseThrow(() -> new IllegalArgumentException(
                "No context named " + contextName + " found"));
    }

    @Override
    public final boolean containsContext(final String contextName) {
        return find(contextName).isPresent();
    }

    private Optional<Context> find(final String contextName) {
        for (Context context = this; context != null; context = context.getParent()) {
            if (context.getContextName().equals(contextName)) {
                return Optional.of(context);
            }
        }
        return Optional.empty();
    }

    @Override
    public String toString() {
        return name + "(" + id + ")" + (parent == null ? "" : " <- " + parent);
    }
}
