// Stand-in for the outside secrets library: a verification key that has an X.509 certificate, trusted as such.
package org.braledex.secrets.keys;

import java.security.cert.X509Certificate;

import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.SecretBuilder;

/** A verification key that has an X.509 certificate, trusted as such. */
public class CertificateVerificationKey extends VerificationKey {

    /**
     * Builds the key from the builder's material.
     *
     * @param builder the builder
     * @throws NoSuchSecretException when the material does not fit
     */
    public CertificateVerificationKey(final SecretBuilder builder) throws NoSuchSecretException {
        super(builder);
        if (getCertificate(X509Certificate.class).isEmpty()) {
            throw new NoSuchSecretException("No X.509 certificate for the verification key " + getStableId());
        }
    }
}
