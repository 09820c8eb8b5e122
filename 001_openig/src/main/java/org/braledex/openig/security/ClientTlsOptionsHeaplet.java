/*
 * Builds the client-side TLS options object for the heap. The shared base heaplet resolves the
 * common TLS settings and then calls tlsOptions here. This method adds a hostname verification
 * mode and packs everything into a ClientTlsOptions. The attribute schema for this configuration
 * is described by ClientTlsOptionsTypeProvider, which the TypeInfo annotation links to this class.
 */
package org.braledex.openig.security;

import static org.braledex.json.JsonValueFunctions.enumConstant;
import static org.braledex.openig.util.JsonValues.optionalOf;

import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

import org.braledex.http.handler.HttpClientHandler.HostnameVerifier;
import org.braledex.openig.heap.HeapException;
import org.braledex.openig.model.type.service.TypeInfo;
import org.braledex.openig.tools.ClientTlsOptions;
import org.braledex.openig.tools.TlsOptions;

/** Heaplet implementation for {@link ClientTlsOptions} objects. */
@TypeInfo(ClientTlsOptionsTypeProvider.class)
public class ClientTlsOptionsHeaplet extends TlsOptionsHeaplet {

    /**
     * Called by the base create() after it has resolved the common settings. The key and trust
     * manager arrays may be null when none were configured, and they are passed on unchanged.
     */
    @Override
    protected TlsOptions tlsOptions(String sslContextAlgorithm,
                                    KeyManager[] keyManagers,
                                    TrustManager[] trustManagers,
                                    List<String> cipherSuites,
                                    List<String> enabledProtocols,
                                    boolean enabledAlpn) throws HeapException {

        // The hostnameVerifier value is evaluated against heap properties and then mapped to an
        // enum constant by name, so ALLOW_ALL gives HostnameVerifier.ALLOW_ALL. When the key is
        // absent the mode falls back to STRICT.
        final HostnameVerifier hostnameVerifier = config.get("hostnameVerifier")
                                                        .as(evaluatedWithHeapProperties())
                                                        .as(optionalOf(value -> value.as(enumConstant(
                                                                                             HostnameVerifier.class))))
                                                        .orElse(HostnameVerifier.STRICT);

        return new ClientTlsOptions(sslContextAlgorithm,
                                    keyManagers,
                                    trustManagers,
                                    cipherSuites,
                                    enabledProtocols,
                                    enabledAlpn,
                                    hostnameVerifier);
    }
}
