// Stand-in for the outside secrets library (OAuth 2.0): the client credentials grant (RFC 6749 section 4.4).
package org.braledex.secrets.oauth2;

import java.util.Set;

import org.braledex.http.protocol.Form;

/** The client credentials grant: {@code grant_type=client_credentials}, the scopes and, if given, the client id. */
public class ClientCredentialsGrantTypeHandler implements GrantTypeHandler {

    private final String clientId;
    private final Set<String> scopes;

    /**
     * Creates the grant.
     *
     * @param clientId the client id to send in the form, or null when the client authenticates otherwise
     * @param scopes the scopes to ask for, maybe none
     */
    public ClientCredentialsGrantTypeHandler(final String clientId, final Set<String> scopes) {
        this.clientId = clientId;
        this.scopes = Set.copyOf(scopes);
    }

    @Override
    public void addGrantParameters(final Form form) {
        form.putSingle("grant_type", "client_credentials");
        if (!scopes.isEmpty()) {
            form.putSingle("scope", String.join(" ", scopes));
        }
        if (clientId != null) {
            form.putSingle("client_id", clientId);
        }
    }
}
