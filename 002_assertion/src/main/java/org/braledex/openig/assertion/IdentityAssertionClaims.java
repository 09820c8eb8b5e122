package org.braledex.openig.assertion;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

/**
 * The base output from handling an identity request.
 *
 * @param principal The principal of the asserted identity
 * @param claims    Any additional claims that can be added as a part of the identity
 *                  assertion.
 */
public record IdentityAssertionClaims(String principal, Map<String, Object> claims) {
    /**
     * Principal-only form. The claims default to an empty, immutable map.
     */
    public IdentityAssertionClaims(String principal) {
        this(principal, Collections.emptyMap());
    }

    public IdentityAssertionClaims {
        // Both components are required, so a null principal or null claims map fails at
        // construction.
        Objects.requireNonNull(principal);
        Objects.requireNonNull(claims);
    }
}
