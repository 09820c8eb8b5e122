/*
 * Shared base for heaplets that turn a JSON configuration into TLS options. create reads the
 * settings common to client and server: the SSLContext algorithm, key and trust managers looked up
 * as heap objects, enabled protocols, cipher suites and the ALPN flag. It hands these to the
 * abstract tlsOptions method that each subclass implements. Missing algorithm, protocol and cipher
 * values fall back to the HTTP client handler's default options, while absent or empty manager
 * lists become null so subclasses can test for them.
 */
package org.braledex.openig.security;

import static org.braledex.http.handler.HttpClientHandler.OPTION_SSLCONTEXT_ALGORITHM;
import static org.braledex.http.handler.HttpClientHandler.OPTION_SSL_CIPHER_SUITES;
import static org.braledex.http.handler.HttpClientHandler.OPTION_SSL_ENABLED_PROTOCOLS;
import static org.braledex.openig.util.JsonValues.listOf;
import static org.braledex.openig.util.JsonValues.optionalOf;

import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

import org.braledex.json.JsonValue;
import org.braledex.json.JsonValueException;
import org.braledex.openig.heap.GenericHeaplet;
import org.braledex.openig.heap.HeapException;
import org.braledex.openig.tools.TlsOptions;
import org.braledex.openig.util.JsonValues;
import org.braledex.util.Function;
import org.braledex.util.Option;
import org.braledex.util.Options;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Abstract heaplet implementation for {@link TlsOptions} objects. */
abstract class TlsOptionsHeaplet extends GenericHeaplet {

    private static final Logger logger = LoggerFactory.getLogger(TlsOptionsHeaplet.class);

    /**
     * Values are evaluated against heap properties before conversion, so each setting may be
     * written as an expression.
     */
    @Override
    public Object create() throws HeapException {

        // Key and trust managers have no default
        final String sslContextAlgorithm = sslContextAlgorithm(config.get("sslContextAlgorithm"));
        final KeyManager[] keyManagers = keyManagers(config.get("keyManager"));
        final TrustManager[] trustManagers = trustManagers(config.get("trustManager"));

        final List<String> enabledProtocols = config.get("sslEnabledProtocols")
                                                    .as(listWithDefault(OPTION_SSL_ENABLED_PROTOCOLS));
        // The check only logs; the protocols are still passed on exactly as configured.
        warnForProtocolDeprecation(enabledProtocols);
        final List<String> cipherSuites = config.get("sslCipherSuites").as(listWithDefault(OPTION_SSL_CIPHER_SUITES));

        final JsonValue alpn = config.get("alpn");
        // ALPN stays on unless enabled is set to false; a missing alpn block or a missing enabled
        // key both yield true.
        final boolean enableAlpn = alpn.get("enabled").as(evaluatedWithHeapProperties()).defaultTo(true).asBoolean();

        return tlsOptions(sslContextAlgorithm,
                          keyManagers,
                          trustManagers,
                          cipherSuites,
                          enabledProtocols,
                          enableAlpn);
    }

    /**
     * Checks each entry separately and ignores case. For example, 'SSLv3' triggers the deprecation
     * warning, 'tlsv1.1' triggers the weak-TLS warning, and 'TLSv1.2' triggers nothing. One
     * warning is logged per matching entry.
     */
    private void warnForProtocolDeprecation(List<String> enabledProtocols) {
        for (String protocol : enabledProtocols) {
            if (protocol.toUpperCase().startsWith("SSL")) {
                logger.warn("SSL protocols are deprecated, their support will be removed in future versions."
                            + "Use 'TLSv1.3' or 'TLSv1.2' instead");
            } else if (protocol.equalsIgnoreCase("TLSv1") || protocol.equalsIgnoreCase("TLSv1.1")) {
                logger.warn("TLS protocols lower than 1.2 are not secure, consider upgrading to a more recent TLS"
                            + "version");
            }
        }
    }

    /**
     * Subclass hook called once at the end of create with the resolved values. Either manager
     * array may be null.
     */
    protected abstract TlsOptions tlsOptions(final String sslContextAlgorithm,
                                             final KeyManager[] keyManagers,
                                             final TrustManager[] trustManagers,
                                             final List<String> cipherSuites,
                                             final List<String> enabledProtocols,
                                             final boolean enabledAlpn) throws HeapException;

    /**
     * Returns a converter that evaluates the value and reads it as a list of strings. When the
     * value is absent, the converter supplies the option's default list instead.
     */
    private Function<JsonValue, List<String>, JsonValueException> listWithDefault(
            final Option<List<String>> option) {
        return config -> config.as(evaluatedWithHeapProperties())
                               .as(optionalOf(value -> value.asList(String.class)))
                               .orElseGet(() -> defaultValueOf(option));
    }

    /**
     * Uses the same evaluate-then-default pattern as listWithDefault, but for a single string.
     */
    private String sslContextAlgorithm(final JsonValue config) {
        return config.as(evaluatedWithHeapProperties())
                     .as(optionalOf((value) -> value.asString()))
                     .orElse(defaultValueOf(OPTION_SSLCONTEXT_ALGORITHM));
    }

    /**
     * Reads from the shared unmodifiable default option set, not from this heaplet's config.
     */
    private static <T> T defaultValueOf(Option<T> option) {
        return Options.unmodifiableDefaultOptions().get(option);
    }

    /**
     * Each list entry must resolve to a heap object of type TrustManager. An empty result becomes
     * null, which ServerTlsOptionsHeaplet relies on when it checks client authentication.
     */
    private TrustManager[] trustManagers(final JsonValue config) throws HeapException {
        List<TrustManager> trusts = config.as(listOf(JsonValues.requiredHeapObject(heap, TrustManager.class)));
        final TrustManager[] managers = trusts.toArray(new TrustManager[0]);
        return managers.length != 0 ? managers : null;
    }

    /**
     * Extract expected Key Managers from the {@literal config} objects.
     *
     * @return an array of KeyManagers or {@literal null} iff no KeyManager were configured
     * @throws HeapException
     *         if a configured heap object does not correspond to a {@code KeyManager}
     */
    private KeyManager[] keyManagers(final JsonValue config) throws HeapException {
        List<KeyManager> keys = config.as(listOf(JsonValues.requiredHeapObject(heap, KeyManager.class)));
        final KeyManager[] managers = keys.toArray(new KeyManager[0]);
        // Mapping zero managers to null lets subclasses detect the case where nothing was
        // configured with a single null check.
        return managers.length != 0 ? managers : null;
    }
}
