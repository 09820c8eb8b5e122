package org.braledex.openig.secrets;

import java.time.Clock;

import org.braledex.json.JsonValue;
import org.braledex.openig.heap.GenericHeaplet;
import org.braledex.openig.heap.HeapException;
import org.braledex.openig.util.JsonValues;
import org.braledex.secrets.GenericSecret;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.SecretReference;
import org.braledex.secrets.SecretsProvider;
import org.braledex.secrets.keystore.KeyStoreSecretStore;
import org.braledex.util.Options;

/**
 * Base of the heaplets of key store backed secret stores: reads {@code secretsProvider},
 * {@code storePasswordSecretId}, {@code leaseExpiry} and {@code mappings} (each a {@code secretId} with its
 * {@code aliases} and regular expressions {@code aliasesMatching}), and lets the subclass build the store.
 */
public abstract class AbstractKeyStoreHeaplet extends GenericHeaplet {

    static final String CONFIG_SECRETS_PROVIDER = "secretsProvider";
    static final String CONFIG_STORE_PASSWORD_SECRET_ID = "storePasswordSecretId";
    static final String CONFIG_LEASE_EXPIRY = "leaseExpiry";
    static final String CONFIG_MAPPINGS = "mappings";

    @Override
    public Object create() throws HeapException {
        final SecretsProvider secretsProvider = config.get(CONFIG_SECRETS_PROVIDER)
                                                      .required()
                                                      .as(SecretsProviderHeaplet.secretsProvider(heap));
        final Purpose<GenericSecret> storePasswordPurpose = config.get(CONFIG_STORE_PASSWORD_SECRET_ID)
                                                                  .as(evaluatedWithHeapProperties())
                                                                  .required()
                                                                  .as(JsonValues.purposeOf(GenericSecret.class));
        final Options options = Options.defaultOptions()
                .set(KeyStoreSecretStore.LEASE_EXPIRY_DURATION,
                     SecretsUtils.leaseExpiry(config.get(CONFIG_LEASE_EXPIRY).as(evaluatedWithHeapProperties())))
                .set(KeyStoreSecretStore.CLOCK, heap.get("Clock", Clock.class));

        final KeyStoreSecretStore store = keyStore(secretsProvider, storePasswordPurpose, options);
        for (final JsonValue mapping : config.get(CONFIG_MAPPINGS).as(evaluatedWithHeapProperties())) {
            store.addMapping(mapping.get("secretId").required().asString(),
                             mapping.get("aliases").as(JsonValues.listOf(JsonValue::asString)),
                             mapping.get("aliasesMatching").as(JsonValues.listOf(JsonValue::asString)));
        }
        return store;
    }

    /**
     * Builds the key store backed secret store.
     *
     * @param secretsProvider the provider of the store and entry passwords
     * @param storePasswordPurpose the purpose of the store password
     * @param options the options of the store (lease expiry and clock)
     * @return the secret store
     * @throws HeapException if the store cannot be built
     */
    public abstract KeyStoreSecretStore keyStore(SecretsProvider secretsProvider,
                                                 Purpose<GenericSecret> storePasswordPurpose,
                                                 Options options) throws HeapException;

    /**
     * Returns a reference to the active secret of a purpose.
     *
     * @param secretsProvider the provider of the secret
     * @param purpose the purpose of the secret
     * @return a reference to the active secret of the purpose
     */
    SecretReference<GenericSecret> toSecretsReference(final SecretsProvider secretsProvider,
                                                      final Purpose<GenericSecret> purpose) {
        return secretsProvider.createActiveReference(purpose);
    }
}
