/*
 * Context node that carries a non-null token string under the name internalSsoToken, which
 * InsertSsoTokenHeaderFilter finds with context.as and writes into a header.
 */
package org.braledex.openig.tools;

import java.util.Objects;

import org.braledex.services.context.AbstractContext;
import org.braledex.services.context.Context;

public class InternalSsoTokenContext extends AbstractContext {
    private final String token;

    public InternalSsoTokenContext(Context parent, String token) {
        super(parent, "internalSsoToken");
        this.token = Objects.requireNonNull(token);
    }

    public String getValue() {
        return token;
    }
}
