package org.braledex.openig.secrets;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.braledex.json.JsonValue;
import org.braledex.json.JsonValueException;
import org.braledex.openig.heap.GenericHeaplet;
import org.braledex.openig.heap.HeapException;
import org.braledex.openig.model.type.service.NoTypeInfo;
import org.braledex.openig.util.JsonValues;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.SecretsProvider;
import org.braledex.secrets.SecretsTrustManager;
import org.braledex.secrets.keys.CertificateVerificationKey;
import org.braledex.secrets.keys.CryptoKey;
import org.braledex.secrets.keys.VerificationKey;
import org.braledex.util.Options;

/**
 * Creates a pre-configured {@link org.braledex.secrets.SecretsTrustManager} object from an existing
 * {@code SecretsProvider}.
 *
 * <p>
 * the configuration looks like .
 * <pre>
 *     {
 *           "secretsProvider": "SecretsProvider",
 *           "verificationSecretId": "certificate-verification",
 *           "certificateVerificationSecretId": "peerCert-verification",
 *           "checkRevocation": false,
 *     }
 * </pre>
 * </p>*
 * <dl>
 * <dt>secretsProvider</dt>
 * <dd>the reference to the {@link SecretsProvider} object (mandatory)</dd>
 * <dt>verificationSecretId</dt>
 * <dd>the optional secret Id to use for verification (mandatory in absence of certificateVerificationSecretId)</dd>
 * <dt>certificateVerificationSecretId</dt>
 * <dd>the optional secret Id for certificate verification (mandatory in absence of verificationSecretId)</dd>
 * <dt>checkRevocation</dt>
 * <dd>whether certificate revocation should be check (optional)</dd>
 * </dl>
 *
 * For further information about SecretsProviders and SecretsTrustManager, refer to that javadoc.
 */
@NoTypeInfo
public class SecretsTrustManagerHeaplet extends GenericHeaplet {

    @Override
    public Object create() throws HeapException {

        // Both ids are evaluated against heap properties before becoming purposes. An absent id
        // yields an empty Optional rather than an error.
        Optional<Purpose<VerificationKey>> verificationKeySecret = config.get("verificationSecretId")
                .as(evaluatedWithHeapProperties())
                .as(JsonValues.optionalOf(JsonValues.purposeOf(VerificationKey.class)));

        Optional<Purpose<CertificateVerificationKey>> certificateVerificationKeySecret =
                config.get("certificateVerificationSecretId")
                        .as(evaluatedWithHeapProperties())
                        .as(JsonValues.optionalOf(JsonValues.purposeOf(CertificateVerificationKey.class)));

        // Combine the purposes
        Set<Purpose<? extends CryptoKey>> purposes = Stream.of(verificationKeySecret,
                certificateVerificationKeySecret)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toSet());
        // At least one id must be given. When both are set, the trust manager receives both
        // purposes.
        if (purposes.isEmpty()) {
            throw new JsonValueException(config, "One of 'verificationSecretId' or "
                    + "'certificateVerificationSecretId' must be set");
        }

        // Accepts anything SecretsProviderHeaplet.secretsProvider accepts: a reference, a map, or
        // a list of stores.
        SecretsProvider provider = config.get("secretsProvider")
                .required()
                .as(SecretsProviderHeaplet.secretsProvider(heap));

        Options options = Options.defaultOptions();
        // Revocation checking is on unless "checkRevocation" is explicitly false.
        boolean checkRevocation = config.get("checkRevocation")
                .as(evaluatedWithHeapProperties())
                .defaultTo(true)
                .asBoolean();
        options.set(SecretsTrustManager.ENABLE_REVOCATION_CHECKING, checkRevocation);

        return provider.getTrustManager(purposes, options);
    }
}
