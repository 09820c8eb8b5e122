// Stand-in for the SAML library: the source of an entity's keys and certificates.
package org.braledex.openam.saml2.plugins;

import com.sun.identity.saml2.common.SAML2Exception;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Set;

import org.braledex.openam.saml2.Saml2EntityRole;
import org.braledex.openam.saml2.crypto.signing.Saml2SigningCredentials;

/**
 * Gives the keys and certificates of an entity in a role. The library gets it through the injector, bound to the
 * class the federation setting {@code org.braledex.openam.saml2.credential.resolver.class} names.
 */
public interface Saml2CredentialResolver {

    /**
     * Returns the credentials the entity signs with now.
     *
     * @param realm the realm
     * @param entityId the entity
     * @param role its role
     * @return the credentials
     * @throws SAML2Exception if there are none
     */
    Saml2SigningCredentials resolveActiveSigningCredential(String realm, String entityId, Saml2EntityRole role)
            throws SAML2Exception;

    /**
     * Returns the certificates that verify the entity's signatures.
     *
     * @param realm the realm
     * @param entityId the entity
     * @param role its role
     * @return the certificates
     * @throws SAML2Exception if there are none
     */
    Set<X509Certificate> resolveValidSigningCredentials(String realm, String entityId, Saml2EntityRole role)
            throws SAML2Exception;

    /**
     * Returns the keys the entity decrypts with.
     *
     * @param realm the realm
     * @param entityId the entity
     * @param role its role
     * @return the keys
     * @throws SAML2Exception if there are none
     */
    Set<PrivateKey> resolveValidDecryptionCredentials(String realm, String entityId, Saml2EntityRole role)
            throws SAML2Exception;

    /**
     * Returns the certificates others encrypt to the entity with.
     *
     * @param realm the realm
     * @param entityId the entity
     * @param role its role
     * @return the certificates
     * @throws SAML2Exception if there are none
     */
    Set<X509Certificate> resolveValidEncryptionCredentials(String realm, String entityId, Saml2EntityRole role)
            throws SAML2Exception;
}
