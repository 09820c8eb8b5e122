/*
 * Holds an authorization server's name and endpoint URIs, either built directly or read from
 * discovery metadata by fromMetadata. Name, authorize and token endpoints are mandatory, while
 * registration and revocation endpoints are optional. Equality and hash code use only the name and
 * the authorize and token endpoints, and equals returns false for any object whose runtime class
 * differs.
 */
package org.braledex.openig.filter.oauth2.client;

import static java.util.Objects.requireNonNull;
import static org.braledex.json.JsonValueFunctions.uri;

import java.net.URI;
import java.util.Objects;
import java.util.Optional;

import org.braledex.json.JsonValue;

/**
 * An Issuer holds a name identifier for the Authorization Server and information about the endpoint available.
 */
public sealed class Issuer permits OidcIssuer {
    private final String name;
    private final URI authorizeEndpoint;
    private final URI tokenEndpoint;
    private final Optional<URI> revocationEndpoint;
    private final Optional<URI> registrationEndpoint;

    /**
     * Callers must pass the registration endpoint before the revocation endpoint; either may be
     * null.
     */
    Issuer(String name,
           URI authorizeEndpoint,
           URI tokenEndpoint,
           URI registrationEndpoint,
           URI revocationEndpoint) {
        this.name = requireNonNull(name);
        this.authorizeEndpoint = requireNonNull(authorizeEndpoint);
        this.tokenEndpoint = requireNonNull(tokenEndpoint);
        this.registrationEndpoint = Optional.ofNullable(registrationEndpoint);
        this.revocationEndpoint = Optional.ofNullable(revocationEndpoint);
    }

    /**
     * A missing required endpoint or an unparseable URI raises a runtime exception, which is
     * rethrown as a DiscoveryException. Absent optional endpoints reach the constructor as null
     * and become empty Optionals.
     */
    static Issuer fromMetadata(final String name, final JsonValue metadata) throws DiscoveryException {
        try {
            return new Issuer(name,
                              metadata.get("authorization_endpoint").required().as(uri()),
                              metadata.get("token_endpoint").required().as(uri()),
                              metadata.get("registration_endpoint").as(uri()),
                              metadata.get("revocation_endpoint").as(uri()));
        } catch (RuntimeException re) {
            throw new DiscoveryException("Failed to read OAuth2 metadata. Unable to create the Issuer.", re);
        }
    }

    String getName() {
        return name;
    }

    URI getAuthorizeEndpoint() {
        return authorizeEndpoint;
    }

    URI getTokenEndpoint() {
        return tokenEndpoint;
    }

    Optional<URI> getRegistrationEndpoint() {
        return registrationEndpoint;
    }

    Optional<URI> getRevocationEndpoint() {
        return revocationEndpoint;
    }

    /**
     * Two issuers that differ only in their registration or revocation endpoint compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Issuer other = (Issuer) o;
        return Objects.equals(name, other.name)
                && Objects.equals(authorizeEndpoint, other.authorizeEndpoint)
                && Objects.equals(tokenEndpoint, other.tokenEndpoint);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, authorizeEndpoint, tokenEndpoint);
    }
}
