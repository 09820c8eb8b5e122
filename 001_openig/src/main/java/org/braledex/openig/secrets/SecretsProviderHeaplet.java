package org.braledex.openig.secrets;

import java.time.Clock;
import java.util.Collections;
import java.util.List;

import org.braledex.json.JsonValue;
import org.braledex.json.JsonValueException;
import org.braledex.openig.heap.GenericHeaplet;
import org.braledex.openig.heap.Heap;
import org.braledex.openig.heap.HeapException;
import org.braledex.openig.model.type.service.TypeInfo;
import org.braledex.openig.util.JsonValues;
import org.braledex.secrets.SecretStore;
import org.braledex.secrets.SecretsProvider;
import org.braledex.util.Function;

/**
 * Creates and initializes a {@link org.braledex.secrets.SecretsProvider}.
 * <p>
 * The configuration can either be a reference to a {@code SecretsProvider} object, or a list containing
 * one or more {@link org.braledex.secrets.SecretStore} objects. The first provided {@code SecretStore} is
 * designated the "default" store.
 * </p>
 * The overall configuration format for SecretsProvider is as follows:
 * <pre>
 *     {
 *         "type": "SecretsProvider",
 *         "comment": "Optional configuration description/comment",
 *         "config":
 *         {
 *             "stores": [ code list of one or more SecretStore objects, or, a reference to a SecretStore object ]
 *         }
 *     }
 * </pre>
 *
 * @see org.braledex.secrets.SecretStore
 */
@TypeInfo(SecretsProviderTypeProvider.class)
public class SecretsProviderHeaplet extends GenericHeaplet {

    @Override
    public Object create() throws HeapException {

        // "stores" is mandatory; a missing entry fails here, before any store is resolved from the
        // heap.
        JsonValue secretStoresConfig = config.get("stores").required();

        List<SecretStore<?>> secretStores = secretStoresConfig.as(JsonValues.listOf(requiredSecretStore(heap)));
        // An empty list is rejected because newSecretProvider reads element 0 as the default
        // store.
        if (secretStores.isEmpty()) {
            throw new JsonValueException(secretStoresConfig, "Expecting at least one secret store");
        }

        // The provider's clock comes from the heap entry named "Clock", the same one
        // secretsProvider uses.
        return newSecretProvider(heap.get("Clock", Clock.class), secretStores);
    }

    /**
     * Returns a secretsProvider adaptation function.
     *
     * @param heap The heap.
     * @throws HeapException When something went wrong during the creation.
     */
    public static Function<JsonValue, SecretsProvider, HeapException> secretsProvider(Heap heap) throws HeapException {
        // The clock is looked up once, when the function is built, and shared by every
        // configuration it later converts.
        Clock clock = heap.get("Clock", Clock.class);
        return configuration -> {
            // A string or map is resolved through the heap, and the result may be a provider or a
            // single store. A list builds a new provider from its stores.
            if (configuration.isString() || configuration.isMap()) {
                return asSecretsProvider(heap.resolve(configuration, Object.class), clock);
            } else if (configuration.isList()) {
                List<SecretStore<?>> secretStores = configuration.as(JsonValues.listOf(requiredSecretStore(heap)));
                if (secretStores.isEmpty()) {
                    throw new JsonValueException(configuration, "Expecting at least one secret store");
                }
                return newSecretProvider(clock, secretStores);
            } else {
                throw new HeapException("SecretsProvider could not be created from configuration");
            }
        };
    }

    /**
     * An existing SecretsProvider is returned as is. A lone SecretStore is wrapped in a new
     * provider where it is the only default store.
     */
    private static SecretsProvider asSecretsProvider(Object referenced, Clock clock)
            throws HeapException {
        if (referenced instanceof SecretsProvider) {
            return (SecretsProvider) referenced;
        } else if (referenced instanceof SecretStore<?>) {
            return newSecretProvider(clock, Collections.singletonList((SecretStore<?>) referenced));
        } else {
            throw new HeapException("Expected 'SecretsProvider' or 'SecretStore' but got " + referenced.getClass()
                    .getName());
        }
    }

    /**
     * Expects at least one store. For example, stores [a, b, c] give default a, with b and c as
     * additional stores in that order.
     */
    private static SecretsProvider newSecretProvider(Clock clock,
                                                     List<SecretStore<?>> secretStores) {
        return new SecretsProvider(clock)
                // Set the first store as the default,
                // the rest are all store that can be used if a Purpose hasn't been mapped explicitly.
                .setDefaultStores(secretStores.get(0),
                        secretStores.subList(1, secretStores.size()).toArray(new SecretStore[0]));
    }

    /**
     * Each list element must resolve to a SecretStore heap object, or conversion fails.
     */
    private static Function<JsonValue, SecretStore<?>, HeapException> requiredSecretStore(Heap heap) {
        return v -> v.as(JsonValues.requiredHeapObject(heap, SecretStore.class));
    }
}
