/*
 * Registers the configuration schema of the KeyStoreSecretStore heap type: its attributes, their
 * types and defaults, and nested struct types for mappings and autoRefresh. Several names match
 * keys that KeyStoreSecretStoreHeaplet reads, such as file, storeType, entryPasswordSecretId and
 * autoRefresh with its enabled and executor settings. Where the heaplet applies a default, the
 * schema declares the same one, for example an enabled flag of true and an executor named
 * ScheduledExecutorService.
 */
package org.braledex.openig.secrets;

import static java.util.Collections.emptyList;
import static org.braledex.openig.model.component.Values.bool;
import static org.braledex.openig.model.component.Values.list;
import static org.braledex.openig.model.component.Values.nil;
import static org.braledex.openig.model.type.DefaultValueProvider.defined;
import static org.braledex.openig.model.type.DefaultValueProvider.reference;
import static org.braledex.openig.model.type.TypeDefinitions.BOOLEAN_TYPE;
import static org.braledex.openig.model.type.TypeDefinitions.STRING_TYPE;
import static org.braledex.openig.model.type.TypeDefinitions.interfaceOf;
import static org.braledex.openig.model.type.TypeDefinitions.listOf;
import static org.braledex.openig.model.type.TypeDefinitions.refTo;
import static org.braledex.openig.secrets.SecretsProviderTypeProvider.INTERFACE_TYPE_DEFINITION;
import static org.braledex.openig.secrets.SecretsUtils.DEFAULT_LEASE_EXPIRY_DURATION;
import static org.braledex.openig.types.TypeDefinitions.DURATION_TYPE;
import static org.braledex.openig.types.TypeDefinitions.purposeOf;
import static org.braledex.openig.types.Values.duration;

import java.util.concurrent.ScheduledExecutorService;

import org.braledex.openig.model.type.AttributeDefinition;
import org.braledex.openig.model.type.ComponentTypeDefinition;
import org.braledex.openig.model.type.ListTypeDefinition;
import org.braledex.openig.model.type.StructTypeDefinition;
import org.braledex.openig.model.type.TypeDefinitionRegistry;
import org.braledex.openig.model.type.service.TypeDefinitionProvider;
import org.braledex.secrets.GenericSecret;
import org.braledex.secrets.SecretStore;

/**
 * Provides a definition for the KeyStoreSecretStore, backed by a keystore file such as PKCS12 or JKS.
 */
public class KeyStoreSecretStoreTypeProvider implements TypeDefinitionProvider {

    /**
     * This name matches the "type" value used in the heaplet's configuration examples.
     */
    private static final String TYPE_NAME = "KeyStoreSecretStore";

    @Override
    public void execute(TypeDefinitionRegistry registry) {
        // Declares the component as an implementation of SecretStore, so attributes typed as
        // SecretStore references can point to it.
        ComponentTypeDefinition component = new ComponentTypeDefinition(TYPE_NAME,
                                                                        interfaceOf(SecretStore.class));
        // No default provider is given for file, storePasswordSecretId, entryPasswordSecretId,
        // secretsProvider or mappings, unlike storeType, leaseExpiry and autoRefresh.
        component.addAttribute(new AttributeDefinition("file", STRING_TYPE));
        // A nil default leaves storeType null, so the heaplet falls back to its file-name-based
        // type.
        component.addAttribute(new AttributeDefinition("storeType", STRING_TYPE, defined(nil())));
        component.addAttribute(new AttributeDefinition("storePasswordSecretId", purposeOf(GenericSecret.class)));
        component.addAttribute(new AttributeDefinition("entryPasswordSecretId", purposeOf(GenericSecret.class)));
        component.addAttribute(new AttributeDefinition("secretsProvider", refTo(INTERFACE_TYPE_DEFINITION)));
        // Uses SecretsUtils.DEFAULT_LEASE_EXPIRY_DURATION, the same constant
        // PropertyResolverSecretStoreTypeProvider uses for leaseExpiry.
        component.addAttribute(new AttributeDefinition("leaseExpiry", DURATION_TYPE,
                                                       defined(duration(DEFAULT_LEASE_EXPIRY_DURATION))));
        component.addAttribute(new AttributeDefinition("mappings", mappings()));
        // autoRefresh itself defaults to nil; the struct's inner attributes carry their own
        // defaults.
        component.addAttribute(new AttributeDefinition("autoRefresh", autoRefresh(), defined(nil())));
        registry.add(component);
    }

    /**
     * Describes a list of structs. Each entry names a secretId and may give aliases or
     * aliasesMatching values, and both lists default to empty.
     */
    private ListTypeDefinition mappings() {
        StructTypeDefinition mappings = new StructTypeDefinition("mappings");
        mappings.addAttribute(new AttributeDefinition("secretId", STRING_TYPE));
        mappings.addAttribute(new AttributeDefinition("aliases", listOf(STRING_TYPE), defined(list(emptyList()))));
        mappings.addAttribute(new AttributeDefinition("aliasesMatching",
                                                      listOf(STRING_TYPE), defined(list(emptyList()))));
        return new ListTypeDefinition(mappings);
    }

    /**
     * The defaults match keyStoreWatcher: enabled is true, and executor refers to the heap object
     * named ScheduledExecutorService.
     */
    private StructTypeDefinition autoRefresh() {
        StructTypeDefinition autoRefresh = new StructTypeDefinition("autoRefresh");
        autoRefresh.addAttribute(new AttributeDefinition("enabled", BOOLEAN_TYPE, defined(bool(true))));
        autoRefresh.addAttribute(new AttributeDefinition("executor",
                                                         refTo(interfaceOf(ScheduledExecutorService.class)),
                                                         reference("ScheduledExecutorService")));
        return autoRefresh;
    }
}
