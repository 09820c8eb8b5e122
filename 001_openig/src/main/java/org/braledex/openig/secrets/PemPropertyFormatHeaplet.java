/*
 * Creates a PemPropertyFormat heap object. Without decryptionSecretId it returns a no-argument
 * instance. Otherwise it returns an instance built with the configured secrets provider and that
 * purpose.
 */
package org.braledex.openig.secrets;

import org.braledex.openig.heap.GenericHeaplet;
import org.braledex.openig.heap.HeapException;
import org.braledex.openig.model.type.service.TypeInfo;
import org.braledex.openig.util.JsonValues;
import org.braledex.secrets.GenericSecret;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.propertyresolver.PemPropertyFormat;
import org.braledex.util.LambdaExceptionUtils;

/** OpenIG classic heaplet. */
@TypeInfo(PemPropertyFormatTypeProvider.class)
public class PemPropertyFormatHeaplet extends GenericHeaplet {

    static final String CONFIG_DECRYPTION_SECRET_ID = "decryptionSecretId";
    static final String CONFIG_SECRETS_PROVIDER = "secretsProvider";

    @Override
    public Object create() throws HeapException {
        // The purpose is evaluated and wrapped in an Optional. rethrowFunction lets the checked
        // HeapException from pemPropertyFormat pass through map.
        return config.get(CONFIG_DECRYPTION_SECRET_ID).as(evaluatedWithHeapProperties())
                .as(JsonValues.optionalOf(JsonValues.purposeOf(GenericSecret.class)))
                .map(LambdaExceptionUtils.rethrowFunction(this::pemPropertyFormat))
                .orElse(new PemPropertyFormat());
    }

    /**
     * secretsProvider is required only on this path, so configuration with decryptionSecretId but
     * no secretsProvider fails here.
     */
    private PemPropertyFormat pemPropertyFormat(Purpose<GenericSecret> decryptionSecretId) throws HeapException {
        return new PemPropertyFormat(
                config.get(CONFIG_SECRETS_PROVIDER).required().as(SecretsProviderHeaplet.secretsProvider(heap)),
                decryptionSecretId);
    }
}
