/*
 * Base for heaplets that build property-resolver secret stores. create resolves a default format,
 * per-secret format overrides, a lease expiry and the heap's Clock. It then passes them to the
 * subclass's createPropertyResolverSecretStore. The overrides become a map from each evaluated
 * secret id to its format, and an id that appears twice is rejected.
 */
package org.braledex.openig.secrets;

import java.time.Clock;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.braledex.json.JsonValue;
import org.braledex.openig.heap.GenericHeaplet;
import org.braledex.openig.heap.HeapException;
import org.braledex.openig.util.JsonValues;
import org.braledex.secrets.Secret;
import org.braledex.secrets.SecretStore;
import org.braledex.secrets.propertyresolver.SecretPropertyFormat;

/**
 * Creates a property resolver based {@link SecretStore}.
 */
abstract class PropertyResolverSecretStoreHeaplet extends GenericHeaplet {

    /**
     * CONFIG_FORMAT is the top-level default format. CONFIG_MAPPINGS_FORMAT uses the same key
     * inside each mapping entry.
     */
    static final String CONFIG_FORMAT = "format";
    static final String CONFIG_LEASE_EXPIRY = "leaseExpiry";
    static final String CONFIG_MAPPINGS = "mappings";
    static final String CONFIG_MAPPINGS_FORMAT = "format";
    static final String CONFIG_MAPPINGS_SECRET_ID = "secretId";

    @Override
    public Object create() throws HeapException {
        // Because of the default, an absent format resolves "BASE64" through
        // JsonValues.secretPropertyFormat.
        SecretPropertyFormat format = config.get(CONFIG_FORMAT)
                .defaultTo("BASE64")
                .required()
                .as(JsonValues.secretPropertyFormat(heap));

        // Absent mappings become an empty object, so buildMappings adds nothing.
        Map<String, SecretPropertyFormat> mappings = buildMappings(
                config.get(CONFIG_MAPPINGS).defaultTo(Collections.emptyMap()));

        // The evaluated value is passed to SecretsUtils.leaseExpiry, which turns it into a
        // Duration.
        Duration leaseExpiry = SecretsUtils.leaseExpiry(
                config.get(CONFIG_LEASE_EXPIRY).as(evaluatedWithHeapProperties()));

        // The Clock is looked up in the heap by the name "Clock".
        Clock clock = heap.get("Clock", Clock.class);

        return createPropertyResolverSecretStore(format, mappings, leaseExpiry, clock);
    }

    private Map<String, SecretPropertyFormat> buildMappings(JsonValue config) throws HeapException {
        Map<String, SecretPropertyFormat> mappings = new HashMap<>();
        for (JsonValue mapping : config) {
            JsonValue secretIdNode = mapping.get(CONFIG_MAPPINGS_SECRET_ID);
            // The id is evaluated before the duplicate check, so different expressions that yield
            // the same id still collide. For example, "${p}" with property p set to "x" clashes
            // with a literal "x".
            String secretId = secretIdNode.as(evaluatedWithHeapProperties()).required().asString();
            SecretPropertyFormat propertyFormat = mapping.get(CONFIG_MAPPINGS_FORMAT)
                    .required()
                    .as(JsonValues.secretPropertyFormat(heap));

            // each evaluated secret id may only be mapped once
            if (mappings.containsKey(secretId)) {
                // The message shows the node's pointer, its raw value and the evaluated id.
                throw new HeapException(String.format("The evaluation of %s from '%s' to '%s' already exists.",
                                                      secretIdNode.getPointer(),
                                                      secretIdNode,
                                                      secretId));
            }
            mappings.put(secretId, propertyFormat);
        }
        return mappings;
    }

    /**
     * Subclasses decide the store type that receives the resolved settings.
     */
    abstract SecretStore<Secret> createPropertyResolverSecretStore(SecretPropertyFormat format,
                                                                   Map<String, SecretPropertyFormat> mappings,
                                                                   Duration leaseExpiry,
                                                                   Clock clock) throws HeapException;
}
