package org.braledex.openig.secrets;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.braledex.json.JsonValue;
import org.braledex.json.JsonValueFunctions;
import org.braledex.openig.util.JsonValues;
import org.braledex.openig.util.PredicateUtil;
import org.braledex.secrets.SecretConstraint;
import org.braledex.secrets.keys.CryptoKey;
import org.braledex.secrets.keys.KeyType;
import org.braledex.util.time.Duration;

/**
 * Reusable utility methods about secrets.
 */
public final class SecretsUtils {

    /**
     * Default lease expiry duration.
     */
    static final Duration DEFAULT_LEASE_EXPIRY_DURATION = Duration.duration(5L, TimeUnit.MINUTES);

    /**
     * Holds static helpers only, so it cannot be instantiated.
     */
    private SecretsUtils() {
    }

    /**
     * Extract the lease expiry {@link java.time.Duration Duration} from configuration.
     *
     * @param leaseExpiryConfiguration configuration
     */
    static java.time.Duration leaseExpiry(JsonValue leaseExpiryConfiguration) {
        // The two placeholders take the default's value and unit, giving "Using default '5
        // Minutes' instead."
        String defaultUseMessage = "Using default '{} {}' instead.";

        // A missing entry gives an empty Optional, which falls through to the five-minute default.
        Optional<Duration> leaseExpiry =
                leaseExpiryConfiguration.as(JsonValues.optionalOf(JsonValueFunctions.duration()));
        // Unlimited is checked before zero, and whichever rejects first stops the chain, so at
        // most one warning is logged. For example, "10 seconds" gives PT10S, while "0 seconds"
        // warns and gives PT5M.
        return leaseExpiry
                .filter(PredicateUtil.andLog(p -> !p.isUnlimited(), l -> {
                    l.warn("[{}] Unlimited duration can not be used for lease expiry. " + defaultUseMessage,
                            leaseExpiryConfiguration.getPointer(),
                            DEFAULT_LEASE_EXPIRY_DURATION.getValue(),
                            DEFAULT_LEASE_EXPIRY_DURATION.getUnit().toChronoUnit());
                }))
                .filter(PredicateUtil.andLog(p -> !p.isZero(), l -> {
                    l.warn("[{}] Zero duration can not be used for lease expiry. " + defaultUseMessage,
                            leaseExpiryConfiguration.getPointer(),
                            DEFAULT_LEASE_EXPIRY_DURATION.getValue(),
                            DEFAULT_LEASE_EXPIRY_DURATION.getUnit().toChronoUnit());
                }))
                .map(Duration::toJavaDuration)
                .orElseGet(DEFAULT_LEASE_EXPIRY_DURATION::toJavaDuration);
    }

    /**
     * Verifies that a {@link CryptoKey} from the secrets service is of a certain specific type, and
     * provides an explanation of the problem if that is not the case.
     *
     * @param expected the KeyType we require.
     * @return a SecretConstraint that tests for and explains the KeyType problem.
     */
    public static SecretConstraint<CryptoKey> allowedKeyType(KeyType expected) {
        // The constraint's toString supplies the explanation when a key fails the type check.
        return new SecretConstraint<CryptoKey>() {
            @Override
            public boolean isSatisfiedBy(CryptoKey cryptoKey) {
                // Only keys whose type is exactly the expected one pass.
                return cryptoKey.getKeyType() == expected;
            }

            @Override
            public String toString() {
                return String.format("'Required key must be type of '%s'' ", expected);
            }
        };
    }
}
