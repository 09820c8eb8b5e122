/*
 * Holds TLS settings for subclasses such as ServerTlsOptions, which must sit in this package
 * because the constructor is package-private. The cipher and protocol lists are copied into
 * private lists at construction, so later changes to the caller's lists are not seen here. The
 * list getters return read-only views, and the array getters return null when a list is empty.
 */
package org.braledex.openig.tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

public abstract class TlsOptions {
    private final String algorithm;
    private final KeyManager[] keyManagers;
    private final TrustManager[] trustManagers;
    private final List<String> ciphers = new ArrayList<>();
    private final List<String> protocols = new ArrayList<>();
    private final boolean alpnEnabled;

    TlsOptions(String algorithm,
                                    KeyManager[] managers,
                                    TrustManager[] trustManagers,
                                    List<String> ciphers,
                                    List<String> protocols,
                                    boolean enableAlpn) {
        this.algorithm = algorithm;
        this.keyManagers = managers;
        this.trustManagers = trustManagers;
        // ciphers must be non-null but may be empty.
        this.ciphers.addAll(Objects.requireNonNull(ciphers));
        this.protocols.addAll(protocols);
        this.alpnEnabled = enableAlpn;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public KeyManager[] getKeyManagers() {
        return keyManagers;
    }

    public TrustManager[] getTrustManagers() {
        return trustManagers;
    }

    public String[] getCipherSuitesArray() {
        // An empty list gives null rather than an empty array, while for example
        // ["TLS_AES_128_GCM_SHA256"] gives a one-element array. getEnabledProtocolsArray follows
        // the same rule.
        return ciphers.isEmpty() ? null : ciphers.toArray(new String[0]);
    }

    public List<String> getCipherSuitesList() {
        // This is a read-only view over the internal copy, so callers can't change it.
        return Collections.unmodifiableList(ciphers);
    }

    public String[] getEnabledProtocolsArray() {
        return protocols.isEmpty() ? null : protocols.toArray(new String[0]);
    }

    public List<String> getEnabledProtocolsList() {
        return Collections.unmodifiableList(protocols);
    }

    public boolean isAlpnEnabled() {
        return alpnEnabled;
    }
}
