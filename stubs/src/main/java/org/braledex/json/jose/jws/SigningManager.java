// Stand-in for the outside JOSE library: makes signing handlers from the keys of a secrets provider.
package org.braledex.json.jose.jws;

import java.security.Key;
import java.util.List;
import java.util.stream.Collectors;

import javax.crypto.SecretKey;

import org.braledex.json.jose.exceptions.JwtRuntimeException;
import org.braledex.json.jose.jws.handlers.HmacSigningHandler;
import org.braledex.json.jose.jws.handlers.SignatureSigningHandler;
import org.braledex.json.jose.jws.handlers.SigningHandler;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.SecretsProvider;
import org.braledex.secrets.keys.CryptoKey;
import org.braledex.secrets.keys.KeyFormatRaw;
import org.braledex.secrets.keys.SigningKey;
import org.braledex.secrets.keys.VerificationKey;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/** Creates {@link SigningHandler}s: HMAC for secret keys, RSA or ECDSA for key pairs. */
public class SigningManager {

    private final SecretsProvider secretsProvider;

    /**
     * Creates a manager.
     *
     * @param secretsProvider the provider of the verification keys
     */
    public SigningManager(final SecretsProvider secretsProvider) {
        this.secretsProvider = secretsProvider;
    }

    /**
     * Returns a handler that signs with the given key.
     *
     * @param key the signing key
     * @return the handler
     */
    public SigningHandler newSigningHandler(final SigningKey key) {
        return handler(key);
    }

    /**
     * Returns a handler that verifies with the valid keys of a purpose: those whose stable id is the given key
     * id, or all of them when none is.
     *
     * @param purpose the purpose of the verification keys
     * @param keyId the "kid" of the JWT, may be null
     * @return a promise of the handler; with no key, it verifies nothing
     */
    public Promise<SigningHandler, NeverThrowsException> newVerificationHandler(final Purpose<VerificationKey> purpose,
                                                                               final String keyId) {
        return secretsProvider.getValidSecrets(purpose).then(stream -> {
            final List<VerificationKey> keys = stream.collect(Collectors.toList());
            final List<SigningHandler> handlers = keys.stream()
                    .filter(key -> key.getStableId().equals(keyId) || keys.stream()
                            .noneMatch(other -> other.getStableId().equals(keyId)))
                    .map(SigningManager::handler)
                    .collect(Collectors.toList());
            return new SigningHandler() {
                @Override
                public byte[] sign(final JwsAlgorithm algorithm, final byte[] data) {
                    throw new JwtRuntimeException("A verification handler does not sign");
                }

                @Override
                public boolean verify(final JwsAlgorithm algorithm, final byte[] data, final byte[] signature) {
                    return handlers.stream().anyMatch(handler -> handler.verify(algorithm, data, signature));
                }
            };
        });
    }

    private static SigningHandler handler(final CryptoKey cryptoKey) {
        final Key key = KeyFormatRaw.INSTANCE.export(cryptoKey);
        return key instanceof SecretKey ? new HmacSigningHandler(key.getEncoded()) : new SignatureSigningHandler(key);
    }
}
