package org.braledex.openig.assertion;

import java.net.URI;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import org.braledex.json.JsonValue;
import org.braledex.json.jose.jwe.EncryptedJwt;
import org.braledex.json.jose.jwt.JwtClaimsSet;
import org.braledex.services.context.AbstractContext;
import org.braledex.services.context.Context;

/**
 * A {@link org.braledex.services.context.Context} type that contains parsed
 * data elements from the {@link EncryptedJwt} identity request JWT.
 */
public class IdentityRequestJwtContext extends AbstractContext {

    /** Data claim specification key. */
    public static final String DATA_CLAIM = "data";

    private final Map<String, Object> dataClaims;

    /** Nonce claim specification key. */
    public static final String NONCE_CLAIM = "nonce";

    private final String nonce;

    /** Redirect URI claim specification key. */
    public static final String REDIRECT_CLAIM = "redirect";

    private final URI redirect;

    /** Version claim specification key. */
    public static final String VERSION_CLAIM = "version";

    /** Versions of specifications supported by this product. */
    public enum Version {
        /** Version 1. */
        V1
    }

    private final Version version;

    /**
     * Creates a context type that contains data from the parsed identity
     * request JWT.
     * @param parent The parent context.
     * @param identityRequestJwt An encrypted identity request JWT.
     */
    public IdentityRequestJwtContext(Context parent, EncryptedJwt identityRequestJwt) {
        // Registered under the name "identityRequestJwt" in the context chain.
        super(parent, "identityRequestJwt");

        Objects.requireNonNull(identityRequestJwt);

        final JwtClaimsSet identityRequestClaims = identityRequestJwt.getClaimsSet();
        this.dataClaims = dataClaims(identityRequestClaims);
        // The nonce is kept as given so it can be echoed back in the assertion or error response.
        this.nonce = identityRequestClaims.get(NONCE_CLAIM).asString();
        // The redirect claim must parse as a URI. URI.create throws IllegalArgumentException
        // otherwise, which fails construction of the context.
        this.redirect = URI.create(identityRequestClaims.get(REDIRECT_CLAIM).asString());
        // Matching is case-insensitive: "v1" becomes V1. Any value that names no Version constant
        // makes valueOf throw IllegalArgumentException.
        this.version = Version.valueOf(identityRequestClaims.get(VERSION_CLAIM).asString().toUpperCase());
    }

    /**
     * The data claims that can be assigned to the identity request.
     * @return An unmodifiable {@link Map} of the data claims in the request.
     */
    public Map<String, Object> dataClaims() {
        return this.dataClaims;
    }

    /**
     * The nonce value from the identity request.
     * @return A {@link String} representing the nonce.
     */
    public String nonce() {
        return this.nonce;
    }

    /**
     * The redirect from the identity request.
     * @return A {@link URI} representing the follow up in IG to the request.
     */
    public URI redirect() {
        return this.redirect;
    }

    /**
     * The version of the identity request.
     * @return The {@link Version} that represents the identity request.
     */
    public Version version() {
        return this.version;
    }

    /**
     * A missing or non-object "data" claim gives an empty map rather than an error. A present map
     * is wrapped read-only, so callers cannot change the request's claims.
     */
    private static Map<String, Object> dataClaims(JwtClaimsSet identityRequestClaims) {
        final JsonValue dataClaimsValue = identityRequestClaims.toJsonValue().get(DATA_CLAIM);
        if (dataClaimsValue.isMap()) {
            return Collections.unmodifiableMap(dataClaimsValue.asMap());
        } else {
            return Collections.emptyMap();
        }
    }
}
