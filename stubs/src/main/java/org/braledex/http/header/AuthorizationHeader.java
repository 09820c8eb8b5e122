// Stand-in for the outside HTTP library: the Authorization header.
package org.braledex.http.header;

import java.util.List;

import org.braledex.http.protocol.Header;

/** The Authorization header: an authentication scheme and its credentials. */
public final class AuthorizationHeader extends Header {

    /** The name of the header. */
    public static final String NAME = "Authorization";

    private final String type;
    private final String credentials;

    /**
     * Creates the header.
     *
     * @param type the authentication scheme, such as {@code "Basic"}
     * @param credentials the credentials, empty if the scheme has none
     */
    public AuthorizationHeader(final String type, final String credentials) {
        this.type = type;
        this.credentials = credentials;
    }

    static AuthorizationHeader parse(final List<String> values) throws MalformedHeaderException {
        final String value = values.isEmpty() ? "" : values.get(0).trim();
        if (value.isEmpty()) {
            throw new MalformedHeaderException("Empty Authorization header");
        }
        final int space = value.indexOf(' ');
        return space < 0
                ? new AuthorizationHeader(value, "")
                : new AuthorizationHeader(value.substring(0, space), value.substring(space + 1).trim());
    }

    /**
     * Returns the authentication scheme.
     *
     * @return the scheme
     */
    public String getType() {
        return type;
    }

    /**
     * Returns the credentials.
     *
     * @return the credentials, empty if the header has none
     */
    public String getCredentials() {
        return credentials;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public List<String> getValues() {
        return List.of(credentials.isEmpty() ? type : type + " " + credentials);
    }
}
