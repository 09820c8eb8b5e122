/*
 * Registers a component type definition describing the configuration a circuit breaker filter
 * accepts, so the type registry knows its shape. It reuses the attribute name constants the
 * heaplet reads, so renaming one there renames it here. The component gets numeric and duration
 * attributes, a nested struct for the sliding counter and an executor reference, and is then added
 * to the given registry.
 */
package org.braledex.openig.filter.circuitbreaker;

import static org.braledex.openig.filter.circuitbreaker.CircuitBreakerFilter.Heaplet.CONFIG_EXECUTOR;
import static org.braledex.openig.filter.circuitbreaker.CircuitBreakerFilter.Heaplet.CONFIG_MAX_FAILURES;
import static org.braledex.openig.filter.circuitbreaker.CircuitBreakerFilter.Heaplet.CONFIG_OPEN_DURATION;
import static org.braledex.openig.filter.circuitbreaker.CircuitBreakerFilter.Heaplet.CONFIG_SLIDING_COUNTER;
import static org.braledex.openig.filter.circuitbreaker.CircuitBreakerFilter.Heaplet.CONFIG_SLIDING_COUNTER_SIZE;
import static org.braledex.openig.model.type.TypeDefinitions.NUMBER_TYPE;
import static org.braledex.openig.model.type.TypeDefinitions.interfaceOf;
import static org.braledex.openig.types.TypeDefinitions.DURATION_TYPE;

import java.util.concurrent.ScheduledExecutorService;

import org.braledex.http.Filter;
import org.braledex.openig.model.type.AttributeDefinition;
import org.braledex.openig.model.type.ComponentTypeDefinition;
import org.braledex.openig.model.type.InterfaceTypeDefinition;
import org.braledex.openig.model.type.StructTypeDefinition;
import org.braledex.openig.model.type.TypeDefinitionRegistry;
import org.braledex.openig.model.type.service.TypeDefinitionProvider;

public class CircuitBreakerFilterTypeProvider implements TypeDefinitionProvider {

    @Override
    public void execute(TypeDefinitionRegistry typeDefinitionRegistry) {
        // The component is typed by the single Filter interface it implements, given as a
        // one-element array.
        ComponentTypeDefinition circuitBreakerFilterType =
                new ComponentTypeDefinition("CircuitBreakerFilter",
                                            new InterfaceTypeDefinition[] { interfaceOf(Filter.class) });

        // Declared only as a number; the heaplet itself rejects negative values and values that
        // are not below the sliding counter size.
        circuitBreakerFilterType.addAttribute(new AttributeDefinition(CONFIG_MAX_FAILURES, NUMBER_TYPE));
        circuitBreakerFilterType.addAttribute(new AttributeDefinition(CONFIG_OPEN_DURATION, DURATION_TYPE));

        // The sliding counter is a nested object with its own size attribute, which the heaplet
        // requires to be a positive integer greater than maxFailures.
        StructTypeDefinition slidingCounter = new StructTypeDefinition(CONFIG_SLIDING_COUNTER);
        slidingCounter.addAttribute(new AttributeDefinition(CONFIG_SLIDING_COUNTER_SIZE, NUMBER_TYPE));
        circuitBreakerFilterType.addAttribute(new AttributeDefinition(CONFIG_SLIDING_COUNTER, slidingCounter));

        // Referenced by interface; when absent, the heaplet falls back to the heap object named
        // after the simple name of ScheduledExecutorService.
        circuitBreakerFilterType.addAttribute(new AttributeDefinition(CONFIG_EXECUTOR,
                                                                      interfaceOf(ScheduledExecutorService.class)));

        // None of the definitions built above take effect until the component is added to the
        // registry.
        typeDefinitionRegistry.add(circuitBreakerFilterType);
    }
}
