// Stand-in for the outside secrets library (OAuth 2.0): the grant an access token is asked for with.
package org.braledex.secrets.oauth2;

import org.braledex.http.protocol.Form;

/** An OAuth 2.0 grant: the parameters it puts in a token request. */
public interface GrantTypeHandler {

    /**
     * Adds the grant's parameters ({@code grant_type} and the others it needs) to the form of a token request.
     *
     * @param form the form of the token request
     */
    void addGrantParameters(Form form);
}
