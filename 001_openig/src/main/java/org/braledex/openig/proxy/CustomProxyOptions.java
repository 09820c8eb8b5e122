package org.braledex.openig.proxy;

import java.net.URI;
import java.util.Objects;

import org.braledex.http.handler.HttpClientHandler;
import org.braledex.json.JsonValue;
import org.braledex.json.JsonValueFunctions;
import org.braledex.openig.heap.GenericHeaplet;
import org.braledex.openig.heap.HeapException;
import org.braledex.openig.model.type.service.TypeInfo;
import org.braledex.openig.secrets.SecretsProviderHeaplet;
import org.braledex.openig.tools.ProxyOptions;
import org.braledex.openig.util.JsonValues;
import org.braledex.secrets.GenericSecret;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.SecretReference;
import org.braledex.secrets.SecretsProvider;
import org.braledex.secrets.credentials.PrincipalAndSecret;
import org.braledex.util.Options;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Basic proxy options implementation which let users to configure the proxy with all relevant configuration options:
 * host / port and credentials.
 */
public final class CustomProxyOptions implements ProxyOptions {

    /**
     * The URI is never null. The username and the password reference are either both null or both
     * set, because each constructor sets the pair together.
     */
    private final URI uri;
    private final String username;
    private final SecretReference<GenericSecret> passwordReference;

    /**
     * Creates a new CustomProxyOptions with target proxy {@code uri}, without proxy authentication.
     *
     * @param uri the URI of the proxy
     */
    public CustomProxyOptions(URI uri) {
        this.uri = Objects.requireNonNull(uri);
        this.username = null;
        this.passwordReference = null;
    }

    /**
     * Creates a new CustomProxyOptions with target proxy {@code uri}, with proxy authentication.
     *
     * @param uri the URI of the proxy
     * @param username the username required to authenticate to the forward-proxy.
     * @param passwordReference the reference to the password required to authenticate to the forward-proxy.
     */
    public CustomProxyOptions(URI uri,
                              String username,
                              SecretReference<GenericSecret> passwordReference) {
        this.uri = Objects.requireNonNull(uri);
        this.username = Objects.requireNonNull(username);
        this.passwordReference = Objects.requireNonNull(passwordReference);
    }

    @Override
    public Promise<Void, NeverThrowsException> configure(final Options options) {
        // System proxy detection is switched off on both paths, so the system proxy settings can
        // never override the proxy configured here.
        options.set(HttpClientHandler.OPTION_PROXY_SYSTEM, false);
        // A null username means the constructor without authentication was used, so there is no
        // password to resolve.
        if (username == null) {
            options.set(HttpClientHandler.OPTION_PROXY, HttpClientHandler.ProxyInfo.proxyInfo(uri));
            return Promises.newVoidResultPromise();
        } else {
            // The proxy option is only set once the password has been resolved, so callers must
            // wait for the returned promise before using the options. If resolving the secret
            // fails, the failure is wrapped in a RuntimeException, because the promise type cannot
            // carry a checked exception.
            return passwordReference.getAsync()
                                    .then(secret -> new PrincipalAndSecret(username, secret))
                                    .then(principalAndSecret -> options.set(HttpClientHandler.OPTION_PROXY,
                                                                            HttpClientHandler.ProxyInfo.proxyInfo(uri,
                                                                                      () -> principalAndSecret)))
                                    .<NeverThrowsException>thenCatch(exception -> rethrowAsRuntimeException(exception))
                                    .thenDiscardResult();
        }
    }

    /**
     * This never returns normally. The generic return type only lets it stand in for a value in
     * thenCatch.
     */
    private static <T> T rethrowAsRuntimeException(final Exception exception) {
        throw new RuntimeException(exception);
    }

    /**
     * Heaplet creating a {@link CustomProxyOptions} object.
     */
    @TypeInfo(CustomProxyOptionsTypeProvider.class)
    public static class Heaplet extends GenericHeaplet {

        private static final Logger logger = LoggerFactory.getLogger(Heaplet.class);

        /** Name of the field describing the URI of the proxy. */
        static final String CONFIG_URI = "uri";

        /** Name of the field used to authenticate when using an authenticated forward proxy. */
        static final String CONFIG_USERNAME = "username";
        /** Name of the field used to authenticate when using an authenticated forward proxy. */
        static final String CONFIG_PASSWORD_SECRET_ID = "passwordSecretId";

        /** Name of the field used to authenticate when using an authenticated forward proxy. */
        static final String CONFIG_PASSWORD_SECRETS_PROVIDER = "secretsProvider";

        @Override
        public ProxyOptions create() throws HeapException {
            // The uri field is required, so heap creation fails when it is absent.
            final URI uri = config.get(CONFIG_URI)
                                  .as(evaluatedWithHeapProperties())
                                  .required()
                                  .as(JsonValueFunctions.uri());

            final String username = config.get(CONFIG_USERNAME)
                                          .as(evaluatedWithHeapProperties())
                                          .asString();
            // A password id without a username is rejected. A plain proxy is built only when
            // neither field is present.
            if (username == null) {
                if (config.isDefined(CONFIG_PASSWORD_SECRET_ID)) {
                    // Not expected!
                    throw new HeapException("Missing username");
                }

                // Build a config that forwards to the proxy without authentication
                return new CustomProxyOptions(uri);
            }

            final SecretsProvider secretsProvider = config.get(CONFIG_PASSWORD_SECRETS_PROVIDER)
                                                          .as(SecretsProviderHeaplet.secretsProvider(heap));
            // Once a username is given, passwordSecretId becomes required. It is resolved through
            // the given secrets provider.
            final SecretReference<GenericSecret> secretReference = config.get(CONFIG_PASSWORD_SECRET_ID)
                                                                         .as(evaluatedWithHeapProperties())
                                                                         .required()
                                                                         .as(JsonValues.secretReferenceOf(
                                                                                 JsonValues.purposeOf(
                                                                                         GenericSecret.class),
                                                                                 secretsProvider));

            return new CustomProxyOptions(uri, username, secretReference);
        }
    }

}
