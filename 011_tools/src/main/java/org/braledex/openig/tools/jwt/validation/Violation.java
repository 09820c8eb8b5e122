package org.braledex.openig.tools.jwt.validation;

import static java.util.Objects.requireNonNull;

/**
 * A violation represents a validation error which occurred when applying a {@link JwtConstraint} to a JWT.
 *
 * @param description A description of the violation
 */
public record Violation(String description) {
    /**
     * Records compare by description, so a Violation built with the same text equals these
     * constants.
     */
    static final Violation NULL_JWT = new Violation("Expected JWT not to be null");
    static final Violation EMPTY_CLAIMS = new Violation("Expected JWT with non-empty claims");
    static final Violation NULL_ADAPTER = new Violation("Expected adapter not to return null");
    static final Violation SIGNATURE_NOT_VERIFIED = new Violation("Expected JWT to have a valid signature");
    static final Violation NOT_ENCRYPTED_JWT = new Violation("Expected JWT to be encrypted");
    static final Violation NOT_DECRYPTABLE_JWT = new Violation("JWE not decipherable");
    static final Violation NOT_ENCRYPTED_NOR_SIGNED_JWT = new Violation("JWT is not encrypted and signed");

    /**
     * A null description is rejected, so getViolationsAsString never joins a null.
     */
    public Violation {
        requireNonNull(description);
    }
}
