package org.braledex.openig.tools.jwt;

import org.braledex.util.Reject;

/**
 * Holding class storing the current state of a {@link JwtClaimConstraint} constraint.
 * <p>
 * This container class aims to report the state of the assertion performed during the {@link JwtValidator} evaluation
 * engine constraint evaluation. The context of assertion, offer just enough information to identify the failing
 * assertion, which leads to some details on the setup and assertion of the given JWT.
 * <p>
 * Some statically defined {@code Violation} use for the {@link Result}s usage, like on valid value received as a JWT,
 * more information on these use cases are described in the dedicated string constants or the {@link Result}
 * documentation.
 */
public class Violation {

    /**
     * Violation does not override equals, so these shared constants can be recognised by identity.
     * Two violations with the same text are not equal.
     */
    static final Violation NULL_JWT = new Violation("Expected JWT not to be null");
    static final Violation EMPTY_CLAIMS = new Violation("Expected JWT with non-empty claims");
    static final Violation NULL_ADAPTER = new Violation("Expected adapter not to return null");
    static final Violation SIGNATURE_NOT_VERIFIED = new Violation("Expected JWT to have a valid signature");
    static final Violation NOT_ENCRYPTED_JWT = new Violation("Expected JWT to be encrypted");
    static final Violation NOT_DECRYPTABLE_JWT = new Violation("JWE not decipherable");
    static final Violation NOT_ENCRYPTED_NOR_SIGNED_JWT = new Violation("JWT is not encrypted and signed");

    private final String description;

    /**
     * Creates a new instance of a violation state report. This informs the caller which assertion (or constraint)
     * failed and this message should report about why the rule has been broken.
     *
     * @param description the description of the received violation
     */
    public Violation(String description) {
        // A null description is rejected. Result.failure relies on a non-null Violation to signal
        // failure.
        this.description = Reject.checkNotNull(description);
    }

    /**
     * Violation's description related to the assertion and values of the scope of the assertion (maybe the JWT and
     * the constraint field), the description might be actually really large and auto-generated including the value's
     * that raised the violation.
     *
     * @return the description of this violation
     */
    public String getDescription() {
        return description;
    }
}
