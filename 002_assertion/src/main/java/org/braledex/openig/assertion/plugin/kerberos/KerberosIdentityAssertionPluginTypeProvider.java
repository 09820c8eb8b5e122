/*
 * Registers the configuration type KerberosIdentityAssertionPlugin as an implementation of
 * IdentityAssertionPlugin. It declares a serviceLogin attribute typed as a ServiceLogin and a
 * trustedKerberosRealms list of strings, the same keys the plugin's Heaplet reads.
 */
package org.braledex.openig.assertion.plugin.kerberos;

import java.util.List;

import org.braledex.openig.assertion.plugin.IdentityAssertionPlugin;
import org.braledex.openig.model.component.Values;
import org.braledex.openig.model.type.AttributeDefinition;
import org.braledex.openig.model.type.ComponentTypeDefinition;
import org.braledex.openig.model.type.DefaultValueProvider;
import org.braledex.openig.model.type.TypeDefinitionRegistry;
import org.braledex.openig.model.type.TypeDefinitions;
import org.braledex.openig.model.type.service.TypeDefinitionProvider;

/**
 * A {@link TypeDefinitionProvider} for the {@code KerberosIdentityAssertionPlugin}.
 */
public class KerberosIdentityAssertionPluginTypeProvider implements TypeDefinitionProvider {

    @Override
    public void execute(TypeDefinitionRegistry registry) {
        ComponentTypeDefinition type =
                new ComponentTypeDefinition("KerberosIdentityAssertionPlugin",
                                            TypeDefinitions.interfaceOf(IdentityAssertionPlugin.class));
        type.addAttribute(new AttributeDefinition("serviceLogin",
                                                  TypeDefinitions.interfaceOf(ServiceLogin.class)));
        // The empty-list default mirrors the Heaplet's defaultTo of an empty list, which leaves
        // the trusted set empty so that any realm is accepted.
        type.addAttribute(new AttributeDefinition("trustedKerberosRealms",
                                                  TypeDefinitions.listOf(TypeDefinitions.STRING_TYPE),
                                                  DefaultValueProvider.defined(Values.list(List.of()))));
        registry.add(type);
    }

}
