/*
 * Registers the configuration type KeytabServiceLogin as an implementation of ServiceLogin. It
 * declares username and keytabFile string attributes plus an executor reference to a
 * ScheduledExecutorService, matching the keys the KeytabServiceLogin Heaplet reads.
 */
package org.braledex.openig.assertion.plugin.kerberos;

import java.util.concurrent.ScheduledExecutorService;

import org.braledex.openig.model.type.AttributeDefinition;
import org.braledex.openig.model.type.ComponentTypeDefinition;
import org.braledex.openig.model.type.DefaultValueProvider;
import org.braledex.openig.model.type.TypeDefinitionRegistry;
import org.braledex.openig.model.type.TypeDefinitions;
import org.braledex.openig.model.type.service.TypeDefinitionProvider;

/**
 * A {@link TypeDefinitionProvider} for the {@code KeytabServiceLogin}.
 */
public class KeytabServiceLoginTypeProvider implements TypeDefinitionProvider {

    @Override
    public void execute(TypeDefinitionRegistry registry) {
        ComponentTypeDefinition type =
                new ComponentTypeDefinition("KeytabServiceLogin", TypeDefinitions.interfaceOf(ServiceLogin.class));
        type.addAttribute(new AttributeDefinition("username", TypeDefinitions.STRING_TYPE));
        type.addAttribute(new AttributeDefinition("keytabFile", TypeDefinitions.STRING_TYPE));
        // Defaults to a reference to the heap object named ScheduledExecutorService, the same name
        // the KeytabServiceLogin Heaplet falls back to when executor is absent.
        type.addAttribute(new AttributeDefinition("executor",
                                                  TypeDefinitions.refTo(
                                                          TypeDefinitions.interfaceOf(ScheduledExecutorService.class)),
                                                  DefaultValueProvider.reference("ScheduledExecutorService")));
        registry.add(type);
    }

}
