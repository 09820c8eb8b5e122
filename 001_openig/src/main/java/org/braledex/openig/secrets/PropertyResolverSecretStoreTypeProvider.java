/*
 * Helper base for type providers of property-resolver secret stores. Passing a component to
 * addSharedSecretStoreAttributes adds the format, mappings and leaseExpiry attributes, with
 * defaults that match those PropertyResolverSecretStoreHeaplet applies. mapping describes one
 * entry of the mappings list.
 */
package org.braledex.openig.secrets;

import java.util.Collections;

import org.braledex.openig.model.component.Values;
import org.braledex.openig.model.type.AttributeDefinition;
import org.braledex.openig.model.type.ComponentTypeDefinition;
import org.braledex.openig.model.type.DefaultValueProvider;
import org.braledex.openig.model.type.StructTypeDefinition;
import org.braledex.openig.model.type.TypeDefinitions;
import org.braledex.openig.model.type.service.TypeDefinitionProvider;

/**
 * Provides helper methods for building a common set of attributes for SecretStore type definitions.
 */
abstract class PropertyResolverSecretStoreTypeProvider implements TypeDefinitionProvider {

    void addSharedSecretStoreAttributes(ComponentTypeDefinition component) {
        // Defaults to a reference to the heap object named BASE64, the same name the heaplet falls
        // back to.
        component.addAttribute(new AttributeDefinition("format",
                                                       TypeDefinitions.refTo(SecretPropertyFormatTypeDefinitions
                                                               .SECRET_PROPERTY_FORMAT_INTERFACE_DEFINITION),
                                                       DefaultValueProvider.reference("BASE64")));
        // An empty list default matches the heaplet, which treats absent mappings as none.
        component.addAttribute(new AttributeDefinition("mappings",
                                                       TypeDefinitions.listOf(mapping()),
                                                       DefaultValueProvider.defined(
                                                               Values.list(Collections.emptyList()))));
        // The types package's TypeDefinitions and Values are written in full because their
        // model-package namesakes are imported.
        component.addAttribute(new AttributeDefinition("leaseExpiry",
                                                       org.braledex.openig.types.TypeDefinitions.DURATION_TYPE,
                                                       DefaultValueProvider.defined(
                                                               org.braledex.openig.types.Values.duration(
                                                                       SecretsUtils.DEFAULT_LEASE_EXPIRY_DURATION))));
    }

    /**
     * Neither attribute has a default, and the heaplet requires both secretId and format in every
     * entry.
     */
    static StructTypeDefinition mapping() {
        StructTypeDefinition mapping = new StructTypeDefinition("mappings");
        mapping.addAttribute(new AttributeDefinition("secretId", TypeDefinitions.STRING_TYPE));
        mapping.addAttribute(new AttributeDefinition("format", TypeDefinitions.refTo(
                SecretPropertyFormatTypeDefinitions.SECRET_PROPERTY_FORMAT_INTERFACE_DEFINITION)));
        return mapping;
    }
}
