// Stand-in for the outside secrets library: a TLS trust manager that trusts the certificates of some purposes.
package org.braledex.secrets;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXRevocationChecker;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

import org.braledex.secrets.keys.CryptoKey;
import org.braledex.util.Option;
import org.braledex.util.Options;

/**
 * Trusts the X.509 certificates of the valid keys of some purposes, read at each check: a peer chain is
 * trusted when it holds one of them or a PKIX path leads from it to one of them. The checks are done by the
 * JDK's PKIX trust manager.
 */
public final class SecretsTrustManager extends X509ExtendedTrustManager {

    /**
     * Whether the revocation of the peer's certificates is checked, when they name where to check it (an
     * OCSP responder or CRL distribution points); a status that cannot be obtained does not fail the check.
     * True by default.
     */
    public static final Option<Boolean> ENABLE_REVOCATION_CHECKING = Option.of(Boolean.class, true);

    private static final String AUTHORITY_INFO_ACCESS = "1.3.6.1.5.5.7.1.1";
    private static final String CRL_DISTRIBUTION_POINTS = "2.5.29.31";

    private final SecretsProvider provider;
    private final Set<Purpose<? extends CryptoKey>> purposes;
    private final boolean revocationChecking;
    private List<X509Certificate> trusted;
    private X509ExtendedTrustManager withRevocation;
    private X509ExtendedTrustManager withoutRevocation;

    SecretsTrustManager(final SecretsProvider provider, final Set<Purpose<? extends CryptoKey>> purposes,
                        final Options options) {
        this.provider = provider;
        this.purposes = Set.copyOf(purposes);
        this.revocationChecking = options.get(ENABLE_REVOCATION_CHECKING);
    }

    @Override
    public void checkClientTrusted(final X509Certificate[] chain, final String authType)
            throws CertificateException {
        delegate(chain).checkClientTrusted(chain, authType);
    }

    @Override
    public void checkClientTrusted(final X509Certificate[] chain, final String authType, final Socket socket)
            throws CertificateException {
        delegate(chain).checkClientTrusted(chain, authType, socket);
    }

    @Override
    public void checkClientTrusted(final X509Certificate[] chain, final String authType, final SSLEngine engine)
            throws CertificateException {
        delegate(chain).checkClientTrusted(chain, authType, engine);
    }

    @Override
    public void checkServerTrusted(final X509Certificate[] chain, final String authType)
            throws CertificateException {
        delegate(chain).checkServerTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(final X509Certificate[] chain, final String authType, final Socket socket)
            throws CertificateException {
        delegate(chain).checkServerTrusted(chain, authType, socket);
    }

    @Override
    public void checkServerTrusted(final X509Certificate[] chain, final String authType, final SSLEngine engine)
            throws CertificateException {
        delegate(chain).checkServerTrusted(chain, authType, engine);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return trustedCertificates().toArray(new X509Certificate[0]);
    }

    private List<X509Certificate> trustedCertificates() {
        return purposes.stream()
                       .flatMap(purpose -> provider.getValidSecrets(purpose).getOrThrowIfInterrupted())
                       .map(key -> ((CryptoKey) key).getCertificate(X509Certificate.class))
                       .flatMap(Optional::stream)
                       .distinct()
                       .collect(Collectors.toList());
    }

    /**
     * The JDK trust manager over the current certificates (built again when they change), checking the
     * revocation if asked and the peer chain names where to check it.
     */
    private synchronized X509ExtendedTrustManager delegate(final X509Certificate[] chain)
            throws CertificateException {
        final List<X509Certificate> certificates = trustedCertificates();
        if (certificates.isEmpty()) {
            throw new CertificateException("No trusted certificate for " + purposes);
        }
        if (!certificates.equals(trusted)) {
            try {
                final KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                keyStore.load(null, null);
                for (int i = 0; i < certificates.size(); i++) {
                    keyStore.setCertificateEntry("trusted-" + i, certificates.get(i));
                }
                withRevocation = trustManager(keyStore, true);
                withoutRevocation = trustManager(keyStore, false);
                trusted = certificates;
            } catch (GeneralSecurityException | IOException e) {
                throw new CertificateException("Cannot set up the trust in " + purposes, e);
            }
        }
        final boolean namesRevocationSource = Arrays.stream(chain)
                .anyMatch(cert -> cert.getExtensionValue(AUTHORITY_INFO_ACCESS) != null
                        || cert.getExtensionValue(CRL_DISTRIBUTION_POINTS) != null);
        return revocationChecking && namesRevocationSource ? withRevocation : withoutRevocation;
    }

    private static X509ExtendedTrustManager trustManager(final KeyStore keyStore, final boolean revocation)
            throws GeneralSecurityException {
        final PKIXBuilderParameters parameters = new PKIXBuilderParameters(keyStore, new X509CertSelector());
        parameters.setRevocationEnabled(revocation);
        if (revocation) {
            final PKIXRevocationChecker checker =
                    (PKIXRevocationChecker) CertPathValidator.getInstance("PKIX").getRevocationChecker();
            checker.setOptions(EnumSet.of(PKIXRevocationChecker.Option.SOFT_FAIL));
            parameters.addCertPathChecker(checker);
        }
        final TrustManagerFactory factory = TrustManagerFactory.getInstance("PKIX");
        factory.init(new CertPathTrustManagerParameters(parameters));
        return Arrays.stream(factory.getTrustManagers())
                     .filter(X509ExtendedTrustManager.class::isInstance)
                     .map(X509ExtendedTrustManager.class::cast)
                     .findFirst()
                     .orElseThrow(() -> new GeneralSecurityException("No X.509 trust manager"));
    }
}
