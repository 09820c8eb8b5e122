package org.braledex.openig.model.type.service;

import org.braledex.openig.model.type.TypeDefinitionRegistry;

/**
 * Contract for defining Object Types through Java Services.
 *
 * @see TypeInfo
 */
public interface TypeDefinitionProvider {
    /**
     * Register types into the given Type Registry.
     * @param registry a Type Registry
     */
    void execute(TypeDefinitionRegistry registry);
}
