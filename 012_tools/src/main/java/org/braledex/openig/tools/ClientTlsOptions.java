/*
 * Holds the settings a client needs to set up TLS: an algorithm name, key and trust managers,
 * cipher suites, enabled protocols and an ALPN flag. The cipher and protocol lists are copied into
 * internal lists at construction, and each is exposed both as an array and as a read-only list
 * view.
 */
package org.braledex.openig.tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

import org.braledex.util.Reject;

public class ClientTlsOptions {
    private final String algorithm;
    private final KeyManager[] keyManagers;
    private final TrustManager[] trustManagers;
    private final List<String> ciphers = new ArrayList<>();
    private final List<String> protocols = new ArrayList<>();
    private final boolean alpnEnabled;

    public ClientTlsOptions(String algorithm,
                            KeyManager[] keyManagers,
                            TrustManager[] trustManagers,
                            List<String> ciphers,
                            List<String> protocols,
                            boolean alpnEnabled) {
        this.algorithm = Reject.checkNotNull(algorithm);
        this.keyManagers = keyManagers;
        this.trustManagers = trustManagers;
        // Only the elements are copied, so later changes to the caller's list do not reach this
        // object.
        this.ciphers.addAll(Reject.checkNotNull(ciphers));
        this.protocols.addAll(protocols);
        this.alpnEnabled = alpnEnabled;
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

    /**
     * An empty list yields null rather than an empty array; otherwise a new array is built on each
     * call, so two configured ciphers give a fresh two-element array every time.
     */
    public String[] getCipherSuitesArray() {
        return ciphers.isEmpty() ? null : ciphers.toArray(new String[0]);
    }

    public List<String> getCipherSuitesList() {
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
