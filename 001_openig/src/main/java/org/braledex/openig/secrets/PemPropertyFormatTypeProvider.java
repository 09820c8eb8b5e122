/*
 * Registers the PemPropertyFormat type as an implementation of the shared secret property format
 * interface. It declares two attributes: an optional decryption purpose and a reference to a
 * secrets provider. PemPropertyFormatHeaplet points to this class through its TypeInfo annotation.
 */
package org.braledex.openig.secrets;

import org.braledex.openig.model.component.Values;
import org.braledex.openig.model.type.AttributeDefinition;
import org.braledex.openig.model.type.ComponentTypeDefinition;
import org.braledex.openig.model.type.DefaultValueProvider;
import org.braledex.openig.model.type.TypeDefinitionRegistry;
import org.braledex.openig.model.type.service.TypeDefinitionProvider;
import org.braledex.openig.types.TypeDefinitions;
import org.braledex.secrets.GenericSecret;
import org.braledex.util.annotations.VisibleForTesting;

/**
 * PemPropertyFormat secrets property reference handlers.
 */
public class PemPropertyFormatTypeProvider implements TypeDefinitionProvider {

    /**
     * Matches the component name under which PemPropertyFormatHeaplet objects are described.
     */
    @VisibleForTesting
    static final String TYPE_NAME = "PemPropertyFormat";

    @Override
    public void execute(TypeDefinitionRegistry registry) {
        ComponentTypeDefinition component =
                new ComponentTypeDefinition(TYPE_NAME,
                                            SecretPropertyFormatTypeDefinitions.SECRET_PROPERTY_FORMAT_INTERFACE_DEFINITION);
        // A nil default gives no purpose, so the heaplet takes its branch that builds a plain
        // PemPropertyFormat.
        component.addAttribute(new AttributeDefinition("decryptionSecretId",
                                                       TypeDefinitions.purposeOf(GenericSecret.class),
                                                       DefaultValueProvider.defined(Values.nil())));
        // The model package's TypeDefinitions is written in full because the types package's
        // TypeDefinitions is imported. No default is declared, and the heaplet requires this value
        // only when decryptionSecretId is set.
        component.addAttribute(new AttributeDefinition("secretsProvider",
                                                       org.braledex.openig.model.type.TypeDefinitions.refTo(
                                                               SecretsProviderTypeProvider.INTERFACE_TYPE_DEFINITION)));
        registry.add(component);
    }
}
