// Stand-in for the outside JOSE library: the checked failure to decrypt a JWE with any available key.
package org.braledex.json.jose.exceptions;

/** Reports that no available key decrypts a JWE. */
public class JweDecryptionCheckedException extends Exception {

    private static final long serialVersionUID = 1L;

    /** Creates the exception. */
    public JweDecryptionCheckedException() {
        super("Unable to decrypt JWE");
    }
}
