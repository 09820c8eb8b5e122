package org.braledex.openig.secrets;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.time.Clock;

import org.braledex.http.Handler;
import org.braledex.json.JsonValueException;
import org.braledex.json.JsonValueFunctions;
import org.braledex.json.jose.exceptions.FailedToLoadJWKException;
import org.braledex.openig.heap.GenericHeaplet;
import org.braledex.openig.heap.HeapException;
import org.braledex.openig.model.type.service.NoTypeInfo;
import org.braledex.openig.util.JsonValues;
import org.braledex.secrets.SecretsProvider;
import org.braledex.secrets.jwkset.JwkSetSecretStore;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;

/**
 * Creates a {@link JwkSetSecretStore}: a secret store of the keys of the JWK set published at {@code jwksUrl}
 * (evaluated), fetched through {@code handler} (default {@code "BraleDexClientHandler"}).
 * <pre>
 * {@code
 * {
 *     "type": "JwkSetSecretStore",
 *     "config": {
 *         "jwksUrl": "http://localhost:8080/oauth2/connect/jwk_uri",
 *         "handler": "ClientHandler"
 *     }
 * }
 * }
 * </pre>
 */
@NoTypeInfo
public class JwkSetSecretStoreHeaplet extends GenericHeaplet {

    @Override
    public Object create() throws HeapException {
        final URI uri = config.get("jwksUrl").as(evaluatedWithHeapProperties()).required().as(JsonValueFunctions.uri());
        final URL url;
        try {
            url = uri.toURL();
        } catch (MalformedURLException | IllegalArgumentException e) {
            throw new JsonValueException(config.get("jwksUrl"), e);
        }
        final Handler handler = config.get("handler")
                                      .defaultTo("BraleDexClientHandler")
                                      .as(JsonValues.requiredHeapObject(heap, Handler.class));
        return new JwkSetSecretStore(url, handler, heap.get("Clock", Clock.class));
    }

    /**
     * Returns a JWK set secret store once its JWK set has been fetched.
     *
     * @param jwkSetUrl the URL of the JWK set
     * @param handler the handler that fetches the JWK set
     * @param clock the clock that tells whether keys are valid
     * @return a promise of the store, or of the failure to fetch the JWK set
     */
    public static Promise<JwkSetSecretStore, FailedToLoadJWKException> jwkSetSecretStore(final URL jwkSetUrl,
                                                                                         final Handler handler,
                                                                                         final Clock clock) {
        return new JwkSetSecretStore(jwkSetUrl, handler, clock).load();
    }

    /**
     * Returns a secrets provider whose only store is a JWK set secret store, once its JWK set has been fetched.
     *
     * @param jwkSetUri the URI of the JWK set
     * @param handler the handler that fetches the JWK set
     * @param clock the clock of the provider and the store
     * @return a promise of the provider, or of the failure to fetch the JWK set
     */
    public static Promise<SecretsProvider, FailedToLoadJWKException> jwkSetSecretProvider(final URI jwkSetUri,
                                                                                          final Handler handler,
                                                                                          final Clock clock) {
        final URL url;
        try {
            url = jwkSetUri.toURL();
        } catch (MalformedURLException | IllegalArgumentException e) {
            return Promises.newExceptionPromise(new FailedToLoadJWKException("Invalid JWK set URI " + jwkSetUri, e));
        }
        return jwkSetSecretStore(url, handler, clock).then(store -> new SecretsProvider(clock).setDefaultStores(store));
    }
}
