// Stand-in for the outside secrets library: a secret store reading the entries of a Java KeyStore.
package org.braledex.secrets.keystore;

import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.braledex.secrets.GenericSecret;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.Secret;
import org.braledex.secrets.SecretBuilder;
import org.braledex.secrets.SecretReference;
import org.braledex.secrets.SecretStore;
import org.braledex.util.Function;
import org.braledex.util.Option;
import org.braledex.util.Options;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A secret store over a Java KeyStore (PKCS12, JKS, JCEKS...) that a loader opens with the store password.
 * A secret id (a purpose label) is mapped to aliases (see {@link #addMapping}); an unmapped secret id is
 * the alias itself. Private key entries give keys with their certificate chain, secret key entries give
 * symmetric keys or generic secrets (passwords), certificate entries give verification keys. The KeyStore is
 * read again after {@link #refresh()} or once the lease has passed, and the secrets expire at the end of
 * the lease (or of their certificate).
 */
public class KeyStoreSecretStore implements SecretStore<Secret> {

    /** How long the secrets read are leased; null (the default) means until the store is refreshed. */
    public static final Option<Duration> LEASE_EXPIRY_DURATION = Option.of(Duration.class, null);
    /** The clock of the lease. */
    public static final Option<Clock> CLOCK = Option.of(Clock.class, Clock.systemUTC());

    private static final Logger logger = LoggerFactory.getLogger(KeyStoreSecretStore.class);

    private final Function<char[], KeyStore, KeyStoreException> loader;
    private final SecretReference<GenericSecret> storePassword;
    private final SecretReference<GenericSecret> entryPassword;
    private final Duration lease;
    private final Clock clock;
    private final BiFunction<KeyDetails, Class<? extends Secret>, String> stableIdFunction;
    private final Map<String, List<Object>> mappings = new ConcurrentHashMap<>();
    private volatile KeyStore keyStore;
    private volatile Instant loadedAt;

    /**
     * Creates the store; the KeyStore is read at the first lookup.
     *
     * @param loader opens the KeyStore with the store password
     * @param storePassword the store password
     * @param entryPassword the password of the key entries
     * @param options the options ({@link #LEASE_EXPIRY_DURATION}, {@link #CLOCK})
     * @param stableIdFunction gives the stable id of an entry's secret, from the entry and the secret type
     */
    public KeyStoreSecretStore(final Function<char[], KeyStore, KeyStoreException> loader,
                               final SecretReference<GenericSecret> storePassword,
                               final SecretReference<GenericSecret> entryPassword,
                               final Options options,
                               final BiFunction<KeyDetails, Class<? extends Secret>, String> stableIdFunction) {
        this.loader = loader;
        this.storePassword = storePassword;
        this.entryPassword = entryPassword;
        this.lease = options.get(LEASE_EXPIRY_DURATION);
        this.clock = options.get(CLOCK);
        this.stableIdFunction = stableIdFunction;
    }

    /**
     * Maps a secret id to aliases: the given ones, in order, then those matching the regular expressions.
     * The secret of the first alias that fits a purpose is its active secret.
     *
     * @param secretId the secret id
     * @param aliases the aliases
     * @param aliasesMatching regular expressions of aliases
     * @return this store
     */
    public KeyStoreSecretStore addMapping(final String secretId, final List<String> aliases,
                                          final List<String> aliasesMatching) {
        final List<Object> mapping = new ArrayList<>(aliases);
        aliasesMatching.forEach(regex -> mapping.add(Pattern.compile(regex)));
        mappings.put(secretId, mapping);
        return this;
    }

    @Override
    public Class<Secret> getStoredType() {
        return Secret.class;
    }

    @Override
    public <S extends Secret> Promise<Stream<S>, NeverThrowsException> getValid(final Purpose<S> purpose) {
        return Promises.newResultPromise(secrets(purpose).stream());
    }

    @Override
    public void refresh() {
        keyStore = null;
    }

    /** The secrets of the aliases mapped to the purpose's label that fit the purpose, in the mapping order. */
    private <S extends Secret> List<S> secrets(final Purpose<S> purpose) {
        final List<S> secrets = new ArrayList<>();
        final KeyStore store;
        final Set<String> aliases;
        try {
            store = keyStore();
            aliases = aliases(store, purpose.getLabel());
        } catch (Exception e) {
            logger.warn("Cannot read the KeyStore for purpose {}", purpose, e);
            return secrets;
        }
        for (final String alias : aliases) {
            try {
                secrets.add(secret(store, alias, purpose));
            } catch (Exception e) {
                logger.debug("The KeyStore entry '{}' gives no secret for purpose {}", alias, purpose, e);
            }
        }
        return secrets;
    }

    private synchronized KeyStore keyStore() throws Exception {
        if (keyStore == null || (lease != null && !clock.instant().isBefore(loadedAt.plus(lease)))) {
            keyStore = storePassword.get().revealAsUtf8(loader::apply);
            loadedAt = clock.instant();
        }
        return keyStore;
    }

    private Set<String> aliases(final KeyStore store, final String secretId) throws KeyStoreException {
        final List<Object> mapping = mappings.getOrDefault(secretId, List.of(secretId));
        final List<String> all = Collections.list(store.aliases());
        Collections.sort(all);
        final Set<String> aliases = new LinkedHashSet<>();
        for (final Object alias : mapping) {
            if (alias instanceof Pattern) {
                all.stream().filter(((Pattern) alias).asMatchPredicate()).forEach(aliases::add);
            } else if (store.containsAlias((String) alias)) {
                aliases.add((String) alias);
            }
        }
        return aliases;
    }

    private <S extends Secret> S secret(final KeyStore store, final String alias, final Purpose<S> purpose)
            throws Exception {
        final SecretBuilder builder = new SecretBuilder().clock(clock);
        if (store.isKeyEntry(alias)) {
            final Key key = entryPassword.get().revealAsUtf8(password -> store.getKey(alias, password));
            if (key instanceof PrivateKey) {
                final Certificate[] chain = store.getCertificateChain(alias);
                builder.privateKey((PrivateKey) key).certificateChain(chain != null ? Arrays.asList(chain) : List.of());
            } else {
                builder.secretKey(key);
            }
        } else {
            builder.certificateChain(List.of(store.getCertificate(alias)));
        }
        builder.stableId(stableIdFunction.apply(new KeyDetails(alias), purpose.getSecretType()));
        if (lease != null && loadedAt.plus(lease).isBefore(builder.getExpiryTime())) {
            builder.expiresAt(loadedAt.plus(lease));
        }
        return builder.build(purpose);
    }

    /** The KeyStore entry a secret comes from. */
    public static final class KeyDetails {

        private final String alias;

        KeyDetails(final String alias) {
            this.alias = alias;
        }

        /**
         * Returns the alias of the entry.
         *
         * @return the alias
         */
        public String getAlias() {
            return alias;
        }
    }
}
