/*
 * Declares the config schema of the username/password service login as a component type named
 * UsernamePasswordServiceLogin that implements the ServiceLogin interface and has three
 * attributes. The attribute names are the heaplet's own constants, so the schema and the config
 * parser share one set of keys.
 */
package org.braledex.openig.assertion.plugin.kerberos;

import static org.braledex.openig.assertion.plugin.kerberos.UsernamePasswordServiceLogin.Heaplet.CONFIG_PASSWORD_SECRET_ID;
import static org.braledex.openig.assertion.plugin.kerberos.UsernamePasswordServiceLogin.Heaplet.CONFIG_SECRETS_PROVIDER;
import static org.braledex.openig.assertion.plugin.kerberos.UsernamePasswordServiceLogin.Heaplet.CONFIG_USERNAME;
import static org.braledex.openig.model.type.TypeDefinitions.STRING_TYPE;
import static org.braledex.openig.model.type.TypeDefinitions.interfaceOf;
import static org.braledex.openig.model.type.TypeDefinitions.refTo;
import static org.braledex.openig.types.TypeDefinitions.purposeOf;

import org.braledex.openig.model.type.AttributeDefinition;
import org.braledex.openig.model.type.ComponentTypeDefinition;
import org.braledex.openig.model.type.InterfaceTypeDefinition;
import org.braledex.openig.model.type.TypeDefinitionRegistry;
import org.braledex.openig.model.type.service.TypeDefinitionProvider;
import org.braledex.openig.secrets.SecretsProviderTypeProvider;
import org.braledex.secrets.GenericSecret;

/**
 * Binds config labels to the {@link UsernamePasswordServiceLogin} heaplet.
 */
public class UsernamePasswordServiceLoginTypeProvider implements TypeDefinitionProvider {

    @Override
    public void execute(final TypeDefinitionRegistry registry) {

        // The type name is the string config uses to select this component, and the interface
        // array lists only ServiceLogin.
        ComponentTypeDefinition type = new ComponentTypeDefinition("UsernamePasswordServiceLogin",
                new InterfaceTypeDefinition[] {interfaceOf(ServiceLogin.class)});
        // No attribute is marked required here, because the heaplet checks at creation that each
        // one is present.
        type.addAttribute(new AttributeDefinition(CONFIG_USERNAME, STRING_TYPE));
        // Declared as a GenericSecret purpose, the same purpose the heaplet uses to build the
        // password reference.
        type.addAttribute(new AttributeDefinition(CONFIG_PASSWORD_SECRET_ID, purposeOf(GenericSecret.class)));
        // Must point at a component that implements the secrets provider interface type.
        type.addAttribute(new AttributeDefinition(CONFIG_SECRETS_PROVIDER,
                refTo(SecretsProviderTypeProvider.INTERFACE_TYPE_DEFINITION)));
        registry.add(type);

    }
}
