package org.braledex.openig.tools.jwt.factory;

import java.util.Map;

import org.braledex.json.jose.builders.AbstractJwtBuilder;
import org.braledex.json.jose.builders.JwtBuilderFactory;
import org.braledex.json.jose.jwt.Jwt;
import org.braledex.json.jose.jwt.JwtClaimsSet;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.util.Reject;
import org.braledex.util.promise.Promise;

/**
 * Base class for {@link JwtFactory} implementations.
 *
 * @param <T>
 *         Type of {@link AbstractJwtBuilder JSON JWT Builder}
 */
abstract class AbstractJwtFactory<T extends AbstractJwtBuilder> implements JwtFactory {
    /**
     * The builder factory.
     */
    static final JwtBuilderFactory BUILDER_FACTORY = new JwtBuilderFactory();

    /** {@inheritDoc} */
    @Override
    public final Promise<Jwt, NoSuchSecretException> create(Map<String, Object> claimsSet) {
        // Checked eagerly so a null map fails the call itself rather than the returned promise.
        Reject.ifNull(claimsSet, "Claim set cannot be null");
        // A missing secret surfaces as a NoSuchSecretException in the promise. The claims are only
        // built once the builder is available.
        return jwtBuilder().then(builder -> builder.claims(claimsSet(claimsSet)).asJwt());
    }

    /**
     * Return the JWT builder to be used by the factory for the current configuration.
     *
     * @return a {@link Promise} of a {@link AbstractJwtBuilder specialized JWT Builder} to be used for the current
     * configuration.
     */
    protected abstract Promise<T, NoSuchSecretException> jwtBuilder();

    private JwtClaimsSet claimsSet(Map<String, Object> claimsSet) {
        // A new claims set is built from the map on every call.
        return BUILDER_FACTORY.claims().claims(claimsSet).build();
    }
}
