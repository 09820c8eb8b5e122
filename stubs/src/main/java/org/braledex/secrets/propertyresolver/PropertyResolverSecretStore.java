// Stand-in for the outside secrets library: a secret store reading secrets from configuration properties.
package org.braledex.secrets.propertyresolver;

import java.time.Clock;
import java.time.Duration;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.braledex.config.resolvers.PropertyResolver;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.Secret;
import org.braledex.secrets.SecretBuilder;
import org.braledex.secrets.SecretStore;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A secret store whose secret of a purpose is the property named by the purpose's label, decoded with the
 * format mapped to the label or else the default format. The property is read at each lookup; the secrets
 * built expire at the end of the lease, if one is set.
 */
public class PropertyResolverSecretStore implements SecretStore<Secret> {

    private static final Logger logger = LoggerFactory.getLogger(PropertyResolverSecretStore.class);

    private final PropertyResolver resolver;
    private final SecretPropertyFormat format;
    private final Map<String, SecretPropertyFormat> mappings;
    private Duration lease;
    private Clock clock;

    /**
     * Creates the store.
     *
     * @param resolver the properties
     * @param format the default format
     * @param mappings the format of each secret id that does not use the default one
     */
    public PropertyResolverSecretStore(final PropertyResolver resolver, final SecretPropertyFormat format,
                                       final Map<String, SecretPropertyFormat> mappings) {
        this.resolver = Objects.requireNonNull(resolver);
        this.format = Objects.requireNonNull(format);
        this.mappings = Map.copyOf(mappings);
    }

    /**
     * Makes the secrets expire a time after they are read; null means they do not expire.
     *
     * @param lease the lease, or null
     * @param clock the clock, or null
     * @return this store
     */
    public PropertyResolverSecretStore expireSecretsAfter(final Duration lease, final Clock clock) {
        this.lease = lease;
        this.clock = clock;
        return this;
    }

    @Override
    public Class<Secret> getStoredType() {
        return Secret.class;
    }

    @Override
    public <S extends Secret> Promise<Stream<S>, NeverThrowsException> getValid(final Purpose<S> purpose) {
        return Promises.newResultPromise(secret(purpose).stream());
    }

    private <S extends Secret> Optional<S> secret(final Purpose<S> purpose) {
        final Optional<String> value = resolver.getProperty(purpose.getLabel(), true);
        if (value.isEmpty()) {
            return Optional.empty();
        }
        try {
            final SecretBuilder builder = mappings.getOrDefault(purpose.getLabel(), format).decode(value.get());
            if (lease != null && clock != null && clock.instant().plus(lease).isBefore(builder.getExpiryTime())) {
                builder.clock(clock).expiresAt(clock.instant().plus(lease));
            }
            return Optional.of(builder.build(purpose));
        } catch (NoSuchSecretException e) {
            logger.debug("The property '{}' gives no secret for purpose {}", purpose.getLabel(), purpose, e);
            return Optional.empty();
        }
    }
}
