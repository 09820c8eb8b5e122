package org.braledex.openig.secrets;

import java.time.Clock;
import java.util.stream.Stream;

import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.Secret;
import org.braledex.secrets.SecretReference;
import org.braledex.secrets.SecretsProvider;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/**
 * A secrets provider based on {@link SecretsService}.
 *
 */
public class SecretsServiceProvider extends SecretsProvider {

    private final SecretsService secretsService;

    /**
     * Constructor. Delegates all work to the embedded {@link SecretsService}.
     *
     * @param secretsService the delegate service
     * @param clock the clock to use for time based operations
     */
    public SecretsServiceProvider(SecretsService secretsService, Clock clock) {
        // The clock goes only to the base provider. Every lookup below is handed to secretsService
        // unchanged.
        super(clock);
        this.secretsService = secretsService;
    }

    @Override
    public <S extends Secret> SecretReference<S> createActiveReference(Purpose<S> purpose) {
        return secretsService.createActiveReference(purpose);
    }

    @Override
    public <S extends Secret> Promise<S, NoSuchSecretException> getActiveSecret(Purpose<S> purpose) {
        return secretsService.getActiveSecret(purpose);
    }

    @Override
    public <S extends Secret> Promise<S, NoSuchSecretException> getNamedSecret(Purpose<S> purpose, String id) {
        return secretsService.getNamedSecret(purpose, id);
    }

    @Override
    public <S extends Secret> Promise<Stream<S>, NeverThrowsException> getValidSecrets(Purpose<S> purpose) {
        return secretsService.getValidSecrets(purpose);
    }

    /**
     * Returns the secret named {@code id} as a single-element stream, or all valid secrets for the purpose
     * when {@code id} is {@code null} or no secret with that name exists.
     *
     * @param purpose the purpose of the secrets
     * @param id the name of the secret, may be {@code null}
     * @param <S> the type of secret
     * @return a promise of the matching secrets
     */
    public <S extends Secret> Promise<Stream<S>, NeverThrowsException> getNamedOrValidSecrets(
            Purpose<S> purpose, String id) {
        // A null id skips the named lookup entirely, since there is no name to match.
        if (id == null) {
            return getValidSecrets(purpose);
        }
        // A failed named lookup falls back to every valid secret for the purpose rather than
        // failing, so the returned promise never completes with NoSuchSecretException. A found
        // secret is wrapped as a one-element stream.
        return secretsService.<S>getNamedSecret(purpose, id)
                             .then(Stream::of)
                             .thenCatchAsync((e) -> getValidSecrets(purpose));
    }
}
