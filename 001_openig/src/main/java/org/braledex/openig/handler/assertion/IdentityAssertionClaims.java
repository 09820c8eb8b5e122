package org.braledex.openig.handler.assertion;

import java.util.Map;
import java.util.Objects;

/**
 * Representation of the claims contained in an identity assertion.
 *
 * @param assertionClaims the claims contained in the identity assertion
 */
public record IdentityAssertionClaims(Map<String, Object> assertionClaims) {

    public IdentityAssertionClaims {
        // A null claims map is rejected, but an empty map is accepted.
        Objects.requireNonNull(assertionClaims);
    }
}
