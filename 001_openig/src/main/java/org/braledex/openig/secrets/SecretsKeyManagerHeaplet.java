/*
 * Creates a key manager from a secrets provider for a signing purpose; NoTypeInfo means no schema
 * is registered for it.
 */
package org.braledex.openig.secrets;

import org.braledex.openig.heap.GenericHeaplet;
import org.braledex.openig.heap.HeapException;
import org.braledex.openig.model.type.service.NoTypeInfo;
import org.braledex.openig.util.JsonValues;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.SecretsProvider;
import org.braledex.secrets.keys.SigningKey;

/** OpenIG classic heaplet. */
@NoTypeInfo
public class SecretsKeyManagerHeaplet extends GenericHeaplet {

    @Override
    public Object create() throws HeapException {
        // The id is evaluated against heap properties before becoming a SigningKey purpose; a
        // missing id fails.
        Purpose<SigningKey> purpose = config.get("signingSecretId")
                .as(evaluatedWithHeapProperties()).required().as(JsonValues.purposeOf(SigningKey.class));
        SecretsProvider provider = config.get("secretsProvider").required()
                .as(SecretsProviderHeaplet.secretsProvider(heap));

        return provider.getKeyManager(purpose);
    }
}
