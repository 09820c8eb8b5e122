// Stand-in for the outside services library: the context of a request, a chain of contexts.
package org.braledex.services.context;

import java.util.Optional;

/** The context of a request: a chain of contexts, each with a name and a parent, ending at a root context. */
public interface Context {

    /**
     * Returns the name of this context, such as {@code "attributes"}.
     *
     * @return the name
     */
    String getContextName();

    /**
     * Returns the unique identifier of this context.
     *
     * @return the identifier
     */
    String getId();

    /**
     * Returns the identifier of the root context of the chain.
     *
     * @return the root identifier
     */
    String getRootId();

    /**
     * Returns the parent of this context.
     *
     * @return the parent, or {@code null} for a root context
     */
    Context getParent();

    /**
     * Tells whether this context has no parent.
     *
     * @return {@code true} for a root context
     */
    boolean isRootContext();

    /**
     * Returns the first context of the given type in the chain, starting with this one.
     *
     * @param type the type of context
     * @param <T> the type of context
     * @return the context
     * @throws IllegalArgumentException if there is none
     */
    <T extends Context> T asContext(Class<T> type);

    /**
     * Returns the first context of the given type in the chain, starting with this one.
     *
     * @param type the type of context
     * @param <T> the type of context
     * @return the context, or empty if there is none
     */
    <T extends Context> Optional<T> as(Class<T> type);

    /**
     * Tells whether the chain holds a context of the given type.
     *
     * @param type the type of context
     * @return {@code true} if it does
     */
    boolean containsContext(Class<? extends Context> type);

    /**
     * Returns the first context of the given name in the chain, starting with this one.
     *
     * @param contextName the name of the context
     * @return the context
     * @throws IllegalArgumentException if there is none
     */
    Context getContext(String contextName);

    /**
     * Tells whether the chain holds a context of the given name.
     *
     * @param contextName the name of the context
     * @return {@code true} if it does
     */
    boolean containsContext(String contextName);
}
