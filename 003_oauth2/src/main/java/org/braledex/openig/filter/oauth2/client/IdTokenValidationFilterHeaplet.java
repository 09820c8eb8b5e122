package org.braledex.openig.filter.oauth2.client;

import static org.braledex.openig.util.JsonValues.instant;
import static org.braledex.openig.util.JsonValues.listOf;

import java.util.Optional;

import org.braledex.json.JsonValue;
import org.braledex.openig.el.Expression;
import org.braledex.openig.filter.jwt.JwtValidationFilter;
import org.braledex.openig.filter.jwt.JwtValidatorCustomizer;
import org.braledex.openig.heap.HeapException;
import org.braledex.openig.model.type.service.NoTypeInfo;
import org.braledex.openig.tools.jwt.validation.Constraints;
import org.braledex.openig.tools.jwt.validation.JwtValidator;

/**
 * Configures a {@link JwtValidationFilter} that validates an OpenID Connect {@code id_token}, applying the
 * id_token specific constraints before the user's own customizer.
 */
@NoTypeInfo
public class IdTokenValidationFilterHeaplet extends JwtValidationFilter.Heaplet {
    /**
     * The token to validate comes from the required idToken expression.
     */
    protected Expression<String> jwtExpression() {
        return config.get("idToken").required().as(expression(String.class));
    }

    @Override
    protected Optional<JwtValidatorCustomizer> jwtValidatorCustomizer() throws HeapException {
        Optional<JwtValidatorCustomizer> userCustomizer = super.jwtValidatorCustomizer();
        // Could not just apply enrichWithIdTokenSpecificConstraints to the super method because
        // we should first call enrichWithIdTokenSpecificConstraints before applying the user's customizer
        return Optional.of(builder -> {
            enrichWithIdTokenSpecificConstraints(builder);
            // With no user customizer, only the id_token constraints apply. Running them first
            // lets the user customizer add constraints on top.
            userCustomizer.ifPresent(customizer -> customizer.enrich(builder));
        });
    }

    /** Applies {@link #enrichWithIdTokenSpecificConstraints(JwtValidator.Builder, String, String)} to the config. */
    private void enrichWithIdTokenSpecificConstraints(JwtValidator.Builder builder) {
        // Audience is required; issuer is optional, and when absent no iss check is added.
        String audience = config.get("audience").as(evaluatedWithHeapProperties()).required().asString();
        String issuer = config.get("issuer").as(evaluatedWithHeapProperties()).asString();
        enrichWithIdTokenSpecificConstraints(
                builder,
                audience,
                issuer);
    }

    /**
     * Shared logic between {@link IdTokenValidator} and {@link IdTokenValidationFilterHeaplet}.
     *
     * @param builder
     *         The builder that should be enriched.
     * @param audience
     *         The clientId that should match the {@code aud claim}.
     * @param issuer
     *         The expected issuer in the id token (can be null).
     * @return the input builder, enriched.
     */
    static JwtValidator.Builder enrichWithIdTokenSpecificConstraints(
            JwtValidator.Builder builder,
            String audience,
            String issuer) {

        // aud is read as a list that must contain the audience. iat must be in the past and exp in
        // the future.
        builder.claim("aud", listOf(JsonValue::asString), Constraints.contains(audience))
                .claim("iat", instant(), Constraints.isInThePast())
                .claim("exp", instant(), Constraints.isInTheFuture());

        // A null issuer skips the iss constraint; IdTokenValidator always passes a non-null one.
        if (issuer != null) {
            builder.claim("iss", JsonValue::asString, Constraints.isEqualTo(issuer));
        }

        return builder;
    }
}
