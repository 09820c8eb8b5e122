package org.braledex.openig.tools.authentication;

import java.util.Objects;

/**
 * An AM single sign-on token: the session id AM returns as {@code tokenId} after a successful authentication.
 */
public final class SsoToken {

    private final String value;

    /**
     * Wraps the given token id.
     *
     * @param value the token id, not {@code null}
     */
    public SsoToken(final String value) {
        this.value = Objects.requireNonNull(value);
    }

    /**
     * Returns the token id, as sent in the SSO token header.
     *
     * @return the token id
     */
    public String getValue() {
        return value;
    }
}
