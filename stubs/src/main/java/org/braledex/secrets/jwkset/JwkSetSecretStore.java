// Stand-in for the outside secrets library: a secret store of the keys of a JWK set fetched over HTTP.
package org.braledex.secrets.jwkset;

import java.net.URISyntaxException;
import java.net.URL;
import java.security.Key;
import java.security.PublicKey;
import java.time.Clock;
import java.util.Objects;
import java.util.stream.Stream;

import org.braledex.http.Handler;
import org.braledex.http.protocol.Request;
import org.braledex.json.JsonValue;
import org.braledex.json.jose.exceptions.FailedToLoadJWKException;
import org.braledex.json.jose.jwk.JWK;
import org.braledex.json.jose.jwk.JWKSet;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.SecretBuilder;
import org.braledex.secrets.SecretStore;
import org.braledex.secrets.keys.CryptoKey;
import org.braledex.secrets.keys.VerificationKey;
import org.braledex.services.context.RootContext;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves the public (or "oct") keys of a JWK set, fetched with a GET through a handler on first use and again
 * after {@link #refresh()}. Each key's stable id is its "kid"; a key whose "use" does not fit the purpose
 * ("sig" for verification keys, "enc" for the others) is left out.
 */
public class JwkSetSecretStore implements SecretStore<CryptoKey> {

    private static final Logger logger = LoggerFactory.getLogger(JwkSetSecretStore.class);

    private final URL jwkSetUrl;
    private final Handler handler;
    private final Clock clock;
    private Promise<JWKSet, FailedToLoadJWKException> jwkSet;

    /**
     * Creates a store; nothing is fetched yet.
     *
     * @param jwkSetUrl the URL of the JWK set
     * @param handler the handler that sends the request
     * @param clock the clock that tells whether keys are valid
     */
    public JwkSetSecretStore(final URL jwkSetUrl, final Handler handler, final Clock clock) {
        this.jwkSetUrl = Objects.requireNonNull(jwkSetUrl);
        this.handler = Objects.requireNonNull(handler);
        this.clock = Objects.requireNonNull(clock);
    }

    /**
     * Fetches the JWK set unless already done.
     *
     * @return a promise of this store, or of the failure to fetch or parse the JWK set
     */
    public Promise<JwkSetSecretStore, FailedToLoadJWKException> load() {
        return jwkSet().then(set -> this);
    }

    private synchronized Promise<JWKSet, FailedToLoadJWKException> jwkSet() {
        if (jwkSet == null) {
            final Request request;
            try {
                request = new Request().setMethod("GET").setUri(jwkSetUrl.toURI());
            } catch (URISyntaxException e) {
                return Promises.newExceptionPromise(new FailedToLoadJWKException("Invalid URL " + jwkSetUrl, e));
            }
            final Promise<JWKSet, FailedToLoadJWKException> loading = handler.handle(new RootContext(), request)
                    .thenAsync(response -> {
                        if (!response.getStatus().isSuccessful()) {
                            return Promises.newExceptionPromise(new FailedToLoadJWKException(
                                    "GET " + jwkSetUrl + " answered " + response.getStatus(), response.getCause()));
                        }
                        return response.getEntity().getJsonAsync().then(json -> {
                            try {
                                return JWKSet.parse(new JsonValue(json));
                            } catch (RuntimeException e) {
                                throw new FailedToLoadJWKException("Invalid JWK set at " + jwkSetUrl, e);
                            }
                        }, e -> {
                            throw new FailedToLoadJWKException("Cannot read the JWK set at " + jwkSetUrl, e);
                        });
                    }, NeverThrowsException.neverThrownAsync(), e -> Promises.newExceptionPromise(
                            new FailedToLoadJWKException("Cannot fetch the JWK set at " + jwkSetUrl, e)));
            jwkSet = loading;
            // A failure is not kept: the next use fetches again.
            loading.thenOnException(e -> {
                synchronized (this) {
                    if (jwkSet == loading) {
                        jwkSet = null;
                    }
                }
            });
            return loading;
        }
        return jwkSet;
    }

    @Override
    public Class<CryptoKey> getStoredType() {
        return CryptoKey.class;
    }

    @Override
    public <S extends CryptoKey> Promise<Stream<S>, NeverThrowsException> getValid(final Purpose<S> purpose) {
        final String use = VerificationKey.class.isAssignableFrom(purpose.getSecretType()) ? "sig" : "enc";
        return jwkSet().then(set -> set.getJWKsAsList().stream()
                                       .filter(jwk -> jwk.getUse() == null || use.equals(jwk.getUse()))
                                       .map(jwk -> toSecret(jwk, purpose))
                                       .filter(Objects::nonNull),
                             e -> {
                                 logger.warn("No keys from the JWK set at {}", jwkSetUrl, e);
                                 return Stream.empty();
                             });
    }

    private <S extends CryptoKey> S toSecret(final JWK jwk, final Purpose<S> purpose) {
        try {
            final Key key = jwk.toKey();
            final SecretBuilder builder = new SecretBuilder().stableId(jwk.getKeyId()).clock(clock);
            return (key instanceof PublicKey ? builder.publicKey((PublicKey) key) : builder.secretKey(key))
                    .build(purpose);
        } catch (NoSuchSecretException | RuntimeException e) {
            logger.debug("The JWK {} does not serve {}", jwk.getKeyId(), purpose, e);
            return null;
        }
    }

    /** Forgets the JWK set, fetched again on next use. */
    @Override
    public synchronized void refresh() {
        jwkSet = null;
    }
}
