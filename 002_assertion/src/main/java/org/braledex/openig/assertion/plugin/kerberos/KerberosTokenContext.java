package org.braledex.openig.assertion.plugin.kerberos;

import java.util.Objects;

import org.braledex.services.context.AbstractContext;
import org.braledex.services.context.Context;

/**
 * The {@link Context} set by {@link KerberosIdentityAssertionPlugin#preProcessingFilter()} to make the decoded
 * Kerberos token available to
 * {@link KerberosIdentityAssertionPlugin#process(Context, org.braledex.http.protocol.Request)}.
 */
class KerberosTokenContext extends AbstractContext {

    private final byte[] decodedToken;

    KerberosTokenContext(final Context parent, final byte[] decodedToken) {
        // Registered under the context name "kerberosToken".
        super(parent, "kerberosToken");
        this.decodedToken = Objects.requireNonNull(decodedToken);
    }

    /**
     * Returns the Kerberos token decoded from the negotiated token in the Authorization header of an HTTP request.
     * @return The decoded Kerberos token.
     */
    byte[] decodedToken() {
        // Returns the stored array itself. Changes made by a caller are seen by every later reader
        // of this context.
        return decodedToken;
    }
}
