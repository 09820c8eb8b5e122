/*
 * Builds secret stores that look up secrets in JVM system properties and environment variables. A
 * single private builder chains a system-property resolver and an environment-variable resolver,
 * then applies the lease expiry and clock. The public static factory uses it with a Base64 format,
 * and so does the override that the property-resolver heaplet calls with configured values.
 */
package org.braledex.openig.secrets;

import java.time.Clock;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.braledex.config.resolvers.ChainedPropertyResolver;
import org.braledex.config.resolvers.PropertyResolver;
import org.braledex.config.resolvers.PropertyResolvers;
import org.braledex.openig.heap.HeapException;
import org.braledex.openig.model.type.service.NoTypeInfo;
import org.braledex.secrets.Secret;
import org.braledex.secrets.SecretStore;
import org.braledex.secrets.propertyresolver.PropertyResolverSecretStore;
import org.braledex.secrets.propertyresolver.SecretPropertyFormat;

/**
 * Creates a SystemAndEnv SecretStore.
 *
 * <p>
 * See {@link SecretStoreHeaplet} for more informations.
 * </p>
 */
@NoTypeInfo
public class SystemAndEnvSecretStoreHeaplet extends PropertyResolverSecretStoreHeaplet {

    /**
     * Creates a new {@link PropertyResolverSecretStore} with a {@link Base64PropertyFormat}.
     */
    public static SecretStore<Secret> newBase64SysEnvSecretStore() {
        // Empty mappings leave every property on the Base64 format; lease expiry and clock are
        // passed as null.
        return newSysEnvSecretStore(new Base64PropertyFormat(), Collections.emptyMap(), null, null);
    }

    /**
     * The raw cast gives the built store the SecretStore<Secret> type; the annotation silences the
     * unchecked and raw-type warnings it raises.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static SecretStore<Secret> newSysEnvSecretStore(SecretPropertyFormat format,
                                                            Map<String, SecretPropertyFormat> mappings,
                                                            Duration leaseExpiry,
                                                            Clock clock) {
        // The resolvers are listed with system properties before environment variables, and expiry
        // is applied to the store after it is built.
        return (SecretStore) new PropertyResolverSecretStore(ChainedPropertyResolver.of(new PropertyResolver[] {
                PropertyResolvers.systemPropertyResolver(),
                PropertyResolvers.environmentVariablePropertyResolver()}), format, mappings)
                .expireSecretsAfter(leaseExpiry, clock);
    }

    @Override
    SecretStore<Secret> createPropertyResolverSecretStore(SecretPropertyFormat format,
                                                          Map<String, SecretPropertyFormat> mappings,
                                                          Duration leaseExpiry,
                                                          Clock clock) throws HeapException {
        // Delegates so configured stores and the static factory are built the same way.
        return newSysEnvSecretStore(format, mappings, leaseExpiry, clock);
    }
}
