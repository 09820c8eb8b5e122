// Stand-in for the SAML library: the credentials an entity signs with.
package org.braledex.openam.saml2.crypto.signing;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * A signing key and its certificate.
 *
 * @param signingKey the private key
 * @param certificate the certificate of its public key
 */
public record Saml2SigningCredentials(PrivateKey signingKey, X509Certificate certificate) {
}
