// Stand-in for the outside JOSE library: the unchecked failure to decrypt a JWE.
package org.braledex.json.jose.exceptions;

/** Thrown when a JWE cannot be decrypted, without telling why (to give an attacker no oracle). */
public class JweDecryptionException extends JwtRuntimeException {

    private static final long serialVersionUID = 1L;

    /** Creates the exception. */
    public JweDecryptionException() {
        super("Unable to decrypt JWE");
    }
}
