/*
 * Serves a JSON Web Key Set built from the keys a SecretsProvider currently holds for a configured
 * list of purposes. The Heaplet reads the provider and the purposes from heap configuration and
 * passes both to the constructor. Each purpose is restricted to public keys unless
 * exposePrivateSecrets is true. On each request, handle asks extractJWK for the valid secrets of
 * every purpose and waits for all of them. It then flattens the results into one list and wraps it
 * in a 200 OK response whose entity is the key set as JSON. Keys that fail to export are logged
 * and left out rather than failing the response.
 */
package org.braledex.openig.handler;

import com.google.common.collect.Streams;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.braledex.http.Handler;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Status;
import org.braledex.json.jose.jwk.JWK;
import org.braledex.json.jose.jwk.JWKSet;
import org.braledex.openig.heap.GenericHeaplet;
import org.braledex.openig.heap.HeapException;
import org.braledex.openig.model.type.service.NoTypeInfo;
import org.braledex.openig.secrets.SecretsProviderHeaplet;
import org.braledex.openig.util.EnumUtil;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.SecretsProvider;
import org.braledex.secrets.jwkset.JwkKeyFormat;
import org.braledex.secrets.keys.CryptoKey;
import org.braledex.secrets.keys.KeyType;
import org.braledex.secrets.keys.KeyUsage;
import org.braledex.services.context.Context;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates a JWKSet Handler.
 */
public class JwkSetHandler implements Handler {

    // Logger
    private static final Logger logger = LoggerFactory.getLogger(JwkSetHandler.class);

    // Configuration
    static final String CONFIG_SECRETS_PROVIDER = "secretsProvider";
    static final String CONFIG_EXPOSE_PRIVATE_SECRETS = "exposePrivateSecrets";
    static final String CONFIG_PURPOSES = "purposes";
    static final String CONFIG_SECRET_ID = "secretId";
    static final String CONFIG_KEY_USAGE = "keyUsage";

    // Attributes
    private final SecretsProvider secretsProvider;
    /**
     * Filled from the constructor argument into this handler's own list, so later changes to the
     * caller's list do not alter which purposes are served.
     */
    private final List<Purpose<? extends CryptoKey>> purposes = new ArrayList<>(0);

    /**
     * Create a JWKSetHandler from the given {@link SecretsProvider} and purposes.
     *
     * @param secretsProvider  the {@link SecretsProvider} to generate the {@link JWKSet} from.
     * @param purposes список целей, для которых JWK-ключи
     * должны быть получены из `secretsProvider`
     * и включены в выдаваемый ответом JWK набор.
     */
    JwkSetHandler(SecretsProvider secretsProvider, List<Purpose<? extends CryptoKey>> purposes) {
        // Both arguments must be non-null. A null provider or purpose list throws
        // NullPointerException here, at creation, rather than on the first request.
        this.secretsProvider = Objects.requireNonNull(secretsProvider);
        this.purposes.addAll(Objects.requireNonNull(purposes));
    }

    @Override
    public Promise<Response, NeverThrowsException> handle(Context context, Request request) {
        // One promise per configured purpose. With an empty purpose list no secrets are looked up
        // at all.
        List<Promise<Stream<JWK>, NeverThrowsException>> promises = purposes.stream()
                .map(this::extractJWK)
                .collect(Collectors.toList());

        // Promises.when combines the per-purpose promises into one whose result is the list of
        // their streams, so the response is built only after every lookup has completed.
        return Promises.when(promises)
                // поток потоков; например: [[a1, b1, c1], [a2, b2]] -> [a1, b1, c1, a2, b2]
                .then(streams -> streams.stream().flatMap(stream -> Streams.concat(stream)))
                // список JWK; например: [a1, b1, c1, a2, b2]
                .then(jwkStream -> jwkStream.collect(Collectors.toList()))
                // новый набор JWK
                .then(jwks -> generateJwkSet(jwks));
    }

    /**
     * Builds the 200 OK response. The entity is the plain Java object behind the set's JSON form,
     * for example a map whose keys member lists one entry per exported key.
     */
    private static Response generateJwkSet(List<JWK> jwkList) {
        Response response = new Response(Status.OK);
        response.setEntity(new JWKSet(jwkList).toJsonValue().getObject());
        return response;
    }

    /**
     * Извлекает JWK для цели безопасности; ключи, которые не удаётся экспортировать,
     * пропускаются с предупреждением в журнале.
     *
     * @param purpose цель хранилища
     * @param <T> тип ключа, представленный целью
     * @return обещание потока всех успешно экспортированных JWK.
     */
    @VisibleForTesting
    final <T extends CryptoKey> Promise<Stream<JWK>, NeverThrowsException> extractJWK(Purpose<T> purpose) {
        // Asks the provider for the secrets currently valid for this purpose and maps each one to
        // a JWK inside the returned stream. Because streams are lazy, the export and any warnings
        // happen when handle collects the stream, not here.
        return secretsProvider.getValidSecrets(purpose)
                .then(secrets -> secrets
                        .map(cryptoKey -> {
                            try {
                                return cryptoKey.export(JwkKeyFormat.USING_USE);
                            } catch (NoSuchSecretException ex) {
                                logger.warn("The secret {} cannot be exported", cryptoKey.getStableId(), ex);
                                // Returning null marks this key as skipped. The filter below drops
                                // nulls, so one key that cannot be exported does not remove the
                                // others from the set.
                                return null;
                            } catch (RuntimeException ex) {
                                // Any unchecked export failure is handled the same way, so the
                                // error is logged with the key's stable id instead of escaping
                                // into the response promise.
                                logger.warn("Unable to export the key {} as JWK", cryptoKey.getStableId(), ex);
                                return null;
                            }
                        })
                        .filter(Objects::nonNull)
                );
    }

    /**
     * Creates and initializes a JwkSetHandler in a heap environment.
     */
    @NoTypeInfo
    public static class Heaplet extends GenericHeaplet {
        @Override
        public Object create() throws HeapException {

            // The provider is mandatory and is resolved through SecretsProviderHeaplet against
            // this heap.
            SecretsProvider secretsProvider = config.get(CONFIG_SECRETS_PROVIDER)
                    .required()
                    .as(SecretsProviderHeaplet.secretsProvider(heap));

            // Defaults to false when absent, which makes every configured purpose below accept
            // only public keys.
            boolean exposePrivateSecrets = config.get(CONFIG_EXPOSE_PRIVATE_SECRETS)
                    .as(evaluatedWithHeapProperties()).defaultTo(false)
                    .asBoolean();

            // The purposes list is required, and each entry must be an object carrying secretId
            // and keyUsage. An entry of another shape is rejected by expect and creation fails.
            List<Purpose<? extends CryptoKey>> purposesList = config.get(CONFIG_PURPOSES)
                    .as(evaluatedWithHeapProperties()).required()
                    .expect(List.class)
                    .stream()
                    .map(evaluatedItem -> evaluatedItem.expect(Map.class))
                    .map(evaluatedItem -> {
                        String purposeId = evaluatedItem.get(CONFIG_SECRET_ID).required().asString();
                        // The usage is upper-cased with Locale.ROOT before the enum lookup, so a
                        // value written in lower case matches the upper-case constant name
                        // whatever the default locale is.
                        KeyUsage keyUsage = EnumUtil.valueOf(KeyUsage.class, evaluatedItem.get(CONFIG_KEY_USAGE)
                                .required()
                                .asString()
                                .toUpperCase(Locale.ROOT));

                        // The purpose's key type comes from the usage, so secretId alone does not
                        // fix what kind of key is looked up.
                        Purpose<? extends CryptoKey> purpose = Purpose.purpose(purposeId, keyUsage.getKeyType());

                        if (!exposePrivateSecrets) {
                            // The constraint keeps only secrets whose key type is PUBLIC, so a
                            // secret of any other key type under the same id is not handed to
                            // extractJWK.
                            purpose = purpose.withConstraints(secret -> KeyType.PUBLIC == secret.getKeyType());
                        }

                        return purpose;
                    }).collect(Collectors.toList());

            return new JwkSetHandler(secretsProvider, purposesList);
        }
    }
}
