// Stand-in for the outside HTTP library: the handler that sends requests to their URI over the network.
package org.braledex.http.handler;

import java.io.Closeable;
import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.ServiceLoader;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

import org.braledex.http.Handler;
import org.braledex.http.HttpApplicationException;
import org.braledex.http.io.Buffer;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.spi.HttpClient;
import org.braledex.http.spi.HttpClientProvider;
import org.braledex.http.spi.Loader;
import org.braledex.secrets.credentials.PrincipalAndSecret;
import org.braledex.services.context.Context;
import org.braledex.util.Factory;
import org.braledex.util.Option;
import org.braledex.util.Options;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;
import org.braledex.util.time.Duration;

/**
 * Sends each request to its URI through an HTTP client, made at construction by the {@link HttpClientProvider}
 * that {@link #OPTION_LOADER} loads. A transport failure completes the response promise with a runtime exception.
 */
public final class HttpClientHandler implements Handler, Closeable {

    /** How the host name of a server is checked against its certificate. */
    public enum HostnameVerifier {
        /** No check. */
        ALLOW_ALL,
        /** The host name must match the certificate. */
        STRICT
    }

    /** A forward proxy to send the requests through. */
    public static final class ProxyInfo {

        private final URI uri;
        private final Supplier<PrincipalAndSecret> credentials;

        private ProxyInfo(final URI uri, final Supplier<PrincipalAndSecret> credentials) {
            this.uri = uri;
            this.credentials = credentials;
        }

        /**
         * Returns the proxy at the URI.
         *
         * @param uri the URI of the proxy
         * @return the proxy
         */
        public static ProxyInfo proxyInfo(final URI uri) {
            return new ProxyInfo(uri, null);
        }

        /**
         * Returns the proxy at the URI, authenticating with the credentials given.
         *
         * @param uri the URI of the proxy
         * @param credentials supplies the user name and password to give the proxy
         * @return the proxy
         */
        public static ProxyInfo proxyInfo(final URI uri, final Supplier<PrincipalAndSecret> credentials) {
            return new ProxyInfo(uri, credentials);
        }

        /**
         * Returns what supplies the credentials to give the proxy.
         *
         * @return the credentials supplier, or {@code null} when the proxy needs none
         */
        public Supplier<PrincipalAndSecret> getCredentials() {
            return credentials;
        }

        /**
         * Returns the URI of the proxy.
         *
         * @return the URI
         */
        public URI getUri() {
            return uri;
        }
    }

    /** The time allowed to connect; 10 seconds by default. */
    public static final Option<Duration> OPTION_CONNECT_TIMEOUT =
            Option.withDefault(Duration.duration(10, TimeUnit.SECONDS));
    /** The time a connection may stay idle while waiting for data; 10 seconds by default. */
    public static final Option<Duration> OPTION_SO_TIMEOUT =
            Option.withDefault(Duration.duration(10, TimeUnit.SECONDS));
    /** How server host names are checked; strictly by default. */
    public static final Option<HostnameVerifier> OPTION_HOSTNAME_VERIFIER =
            Option.withDefault(HostnameVerifier.STRICT);
    /** The key managers giving the client certificate; none by default. */
    public static final Option<KeyManager[]> OPTION_KEY_MANAGERS = Option.withDefault(null);
    /** The trust managers checking server certificates; the JVM's by default. */
    public static final Option<TrustManager[]> OPTION_TRUST_MANAGERS = Option.withDefault(null);
    /** The protocol of the SSL context; TLS by default. */
    public static final Option<String> OPTION_SSLCONTEXT_ALGORITHM = Option.withDefault("TLS");
    /** The cipher suites to enable; the JVM's by default (an empty list). */
    public static final Option<List<String>> OPTION_SSL_CIPHER_SUITES = Option.withDefault(List.of());
    /** The TLS protocols to enable; the JVM's by default (an empty list). */
    public static final Option<List<String>> OPTION_SSL_ENABLED_PROTOCOLS = Option.withDefault(List.of());
    /** The most connections open at once; 64 by default. */
    public static final Option<Integer> OPTION_MAX_CONNECTIONS = Option.withDefault(64);
    /** How long a pooled connection lives, in milliseconds; -1 (for ever) by default. */
    public static final Option<Long> OPTION_POOLED_CONNECTION_TTL = Option.withDefault(-1L);
    /** Whether connections are kept open and reused; yes by default. */
    public static final Option<Boolean> OPTION_REUSE_CONNECTIONS = Option.withDefault(true);
    /** Where entities are buffered; none by default. */
    public static final Option<Factory<Buffer>> OPTION_TEMPORARY_STORAGE = Option.withDefault(null);
    /** The forward proxy to go through; none by default. */
    public static final Option<ProxyInfo> OPTION_PROXY = Option.withDefault(null);
    /** Whether to go through the proxy the JVM's system properties give; no by default. */
    public static final Option<Boolean> OPTION_PROXY_SYSTEM = Option.withDefault(false);
    /** Finds the HTTP client provider; by default, the first one {@link ServiceLoader} finds. */
    public static final Option<Loader> OPTION_LOADER = Option.withDefault(new Loader() {
        @Override
        public <S> S load(final Class<S> service, final Options options) {
            return ServiceLoader.load(service).findFirst().orElse(null);
        }
    });

    private final HttpClient client;

    /**
     * Makes the handler and its HTTP client.
     *
     * @param options the options of the client
     * @throws HttpApplicationException if no provider is found or it cannot make the client
     */
    public HttpClientHandler(final Options options) throws HttpApplicationException {
        final HttpClientProvider provider = options.get(OPTION_LOADER).load(HttpClientProvider.class, options);
        if (provider == null) {
            throw new HttpApplicationException("No HTTP client provider found");
        }
        this.client = provider.newHttpClient(options);
    }

    @Override
    public Promise<Response, NeverThrowsException> handle(final Context context, final Request request) {
        try {
            return client.sendAsync(request);
        } catch (RuntimeException e) {
            return Promises.newRuntimeExceptionPromise(e);
        }
    }

    @Override
    public void close() throws IOException {
        client.close();
    }
}
