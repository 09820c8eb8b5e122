package org.braledex.openig.tools.jwt.validation;

import static org.braledex.openig.tools.jwt.validation.Constraints.hasValidSignature;
import static org.braledex.openig.tools.jwt.validation.Constraints.isEqualTo;
import static org.braledex.openig.tools.jwt.validation.Constraints.isInTheFuture;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;

import javax.crypto.spec.SecretKeySpec;

import org.braledex.json.jose.builders.JwtBuilderFactory;
import org.braledex.json.jose.jws.JwsAlgorithm;
import org.braledex.json.jose.jws.SignedJwt;
import org.braledex.json.jose.jws.SigningManager;
import org.braledex.json.jose.jwt.Jwt;
import org.braledex.openig.tools.jwt.factory.SignedJwtFactory;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.SecretBuilder;
import org.braledex.secrets.SecretsProvider;
import org.braledex.secrets.keys.SigningKey;
import org.junit.jupiter.api.Test;

class JwtValidatorTest {

    private static final Instant NOW = Instant.parse("2024-06-01T12:00:00Z");
    private static final Clock CLOCK = Clock.fixed(NOW, ZoneOffset.UTC);
    private static final Purpose<SigningKey> SIGN = Purpose.purpose("sign", SigningKey.class);

    private final SecretsProvider verifier = provider("the shared secret of the issuer and gateway");

    @Test
    void shouldAcceptASignedUnexpiredJwt() throws Exception {
        final JwtValidatorResult result = validate(verifier, NOW.plusSeconds(60));

        assertTrue(result.isValid(), result.getViolationsAsString());
    }

    @Test
    void shouldReportAnExpiredJwt() throws Exception {
        final JwtValidatorResult result = validate(verifier, NOW.minusSeconds(60));

        assertEquals(List.of("Expected timestamp 'exp' to be after the given datetime"),
                     result.getViolations().stream().map(Violation::description).toList());
    }

    @Test
    void shouldReportAJwtSignedWithAnotherKey() throws Exception {
        final JwtValidatorResult result = validate(provider("some other secret, same key id, wrong bytes"),
                                                   NOW.plusSeconds(60));

        assertEquals(List.of(Violation.SIGNATURE_NOT_VERIFIED), result.getViolations());
    }

    /** Signs a JWT with the given provider's key and validates it with the {@link #verifier}'s. */
    private JwtValidatorResult validate(final SecretsProvider signer, final Instant expiry) throws Exception {
        final Jwt signed = new SignedJwtFactory(new SigningManager(signer), signer.createActiveReference(SIGN),
                                                JwsAlgorithm.HS256)
                .create(Map.of("iss", "issuer", "exp", expiry.getEpochSecond()))
                .getOrThrow();
        final SignedJwt received = new JwtBuilderFactory().reconstruct(signed.build(), SignedJwt.class);

        return JwtValidator.builder(CLOCK)
                           .jwt(hasValidSignature(verifier, Purpose.VERIFY))
                           .claims("iss", isEqualTo("issuer"))
                           .claim("exp", json -> Instant.ofEpochSecond(json.asLong()), isInTheFuture())
                           .build()
                           .report(received)
                           .getOrThrow();
    }

    private static SecretsProvider provider(final String secret) {
        final SecretBuilder key = new SecretBuilder()
                .secretKey(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"))
                .stableId("hmac-key")
                .clock(CLOCK);
        try {
            return new SecretsProvider(CLOCK)
                    .useSpecificSecretForPurpose(SIGN, key.build(SIGN))
                    .useSpecificSecretForPurpose(Purpose.VERIFY, key.build(Purpose.VERIFY));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
