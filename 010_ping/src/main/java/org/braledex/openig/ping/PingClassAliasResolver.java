/*
 * Maps configuration type aliases to the classes that implement them, using one fixed four-entry
 * table. The resolver answers single alias lookups and also reports the heaplet classes behind the
 * aliased classes.
 */
package org.braledex.openig.ping;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.braledex.openig.alias.ClassAliasResolver;
import org.braledex.openig.heap.Heaplet;
import org.braledex.openig.heap.Heaplets;
import org.braledex.openig.ping.protect.PingOneProtectEvaluationFilter;
import org.braledex.openig.ping.protect.PingOneProtectFeedbackFilter;
import org.braledex.openig.ping.protect.PingOneProtectThreatLevelRoutingHandler;

/**
 * Ping class alias resolver.
 */
public class PingClassAliasResolver implements ClassAliasResolver {

    /**
     * Builds a map (constant) containing alias to class definition.
     */
    private static final Map<String, Class<?>> ALIASES = Map.of("PingOneApiAccessManagementFilter",
            PingOneApiAccessManagementFilterHeaplet.class,
            "PingOneProtectEvaluationFilter",
            PingOneProtectEvaluationFilter.class,
            "PingOneProtectThreatLevelRoutingHandler",
            PingOneProtectThreatLevelRoutingHandler.class,
            "PingOneProtectFeedbackFilter",
            PingOneProtectFeedbackFilter.class);

    @Override
    public Class<?> resolve(final String alias) {
        // Returns null for an unknown alias, because Map.get on an immutable map built by Map.of
        // returns null for an absent key. A null alias throws NullPointerException instead.
        return ALIASES.get(alias);
    }

    @Override
    public Set<Class<? extends Heaplet>> supportedTypes() {
        // Each mapped class is passed through Heaplets.findHeapletClass, and classes giving an
        // empty Optional are dropped. The unmodifiable set holds any repeated heaplet class only
        // once.
        return ALIASES.values()
                      .stream()
                      .map(Heaplets::findHeapletClass)
                      .filter(Optional::isPresent)
                      .map(Optional::get)
                      .collect(Collectors.toUnmodifiableSet());
    }
}
