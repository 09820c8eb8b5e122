/*
 * Builds a keystore-backed secret store from heap configuration and can watch the keystore file so
 * the store is refreshed when the file changes. keyStore resolves the file path, the store type
 * and the store and entry password purposes. It then hands a KeyStoreLoader to
 * KeyStoreSecretStore, which calls the loader with a password to open the file. After building the
 * store, keyStore creates a KeyStoreWatcher and keeps it in a field so that destroy can stop it.
 * The watcher observes the file's parent directory and refreshes the store when that exact path is
 * deleted or modified, or when events overflow.
 */
package org.braledex.openig.secrets;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import org.braledex.json.JsonValue;
import org.braledex.json.JsonValueFunctions;
import org.braledex.openig.heap.Heap;
import org.braledex.openig.heap.HeapException;
import org.braledex.openig.model.type.service.TypeInfo;
import org.braledex.openig.util.JsonValues;
import org.braledex.openig.util.KeyStoreUtil;
import org.braledex.secrets.GenericSecret;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.SecretsProvider;
import org.braledex.secrets.keystore.KeyStoreSecretStore;
import org.braledex.util.DirectoryWatcher;
import org.braledex.util.Function;
import org.braledex.util.Options;
import org.braledex.util.annotations.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@code KeyStoreSecretStore} support for OpenIG classic deployments.
 * <p>
 * Here an example where the {@code KeyStore} is protected by a password
 * and every entry is protected with the same password.
 * <pre>
 * {@code
 * {
 *     "name": "secrets",
 *     "type": "KeyStoreSecretStore",
 *     "config": {
 *         "file": "keystore.pcks12",
 *         "storePasswordSecretId": "keystore.txt",
 *         "entryPasswordSecretId": "not.used"
 *     }
 * }
 * }
 * </pre>
 *
 * <pre>
 * {@code
 * {
 *     "name": "secrets",
 *     "type": "KeyStoreSecretStore",
 *     "config": {
 *         "file": "keystore.pcks12",
 *         "storeType": "PKCS12",
 *         "storePasswordSecretId": "password",
 *         "entryPasswordSecretId": "not.used",
 *         "mappings": [
 *             {
 *                 "secretId": "primary",
 *                 "aliases": "selfsigned"
 *             },
 *             {
 *                 "secretId": "secondary",
 *                 "aliasesMatching": "key.pair"
 *             }
 *         ]
 *     }
 * }
 * }
 * </pre>
 *
 * @see SecretsProvider
 * @see org.braledex.secrets.SecretStore
 * @see KeyStore
 */
@TypeInfo(KeyStoreSecretStoreTypeProvider.class)
public class KeyStoreSecretStoreHeaplet extends AbstractKeyStoreHeaplet {

    /** Logger. */
    private static final Logger logger = LoggerFactory.getLogger(KeyStoreSecretStoreHeaplet.class);

    static final String CONFIG_AUTO_REFRESH = "autoRefresh";
    static final String CONFIG_AUTO_REFRESH_ENABLED = "enabled";
    static final String CONFIG_AUTO_REFRESH_EXECUTOR = "executor";
    static final String CONFIG_FILE = "file";
    static final String CONFIG_KEY_ENTRY_PASSWORD_SECRET_ID = "entryPasswordSecretId";
    static final String CONFIG_STORE_TYPE = "storeType";

    /**
     * Set by keyStore, and null when autoRefresh.enabled is false or keyStore has not reached the
     * watcher step; destroy checks for null.
     */
    private KeyStoreWatcher keyStoreWatcher;

    @Override
    public KeyStoreSecretStore keyStore(SecretsProvider secretsProvider,
                                        Purpose<GenericSecret> storePasswordPurpose,
                                        Options options) throws HeapException {
        // The value is evaluated against heap properties before the required check, so an
        // expression is resolved first and a missing value fails here.
        File file = config.get(CONFIG_FILE)
                .as(evaluatedWithHeapProperties())
                .required()
                .as(JsonValueFunctions.file());
        // isFile is false both for a missing path and for a directory, so either is rejected
        // before any load is attempted.
        if (!file.isFile()) {
            throw new HeapException("The file related to the keystore does not exist");
        }
        // Without storeType, the default comes from KeyStoreUtil and is based only on the file
        // name. The result is upper-cased, so "pkcs12" reaches KeyStore.getInstance as "PKCS12".
        String type = config.get(CONFIG_STORE_TYPE)
                .as(evaluatedWithHeapProperties())
                .defaultTo(KeyStoreUtil.storeTypeFromKeyStore(file.getName()))
                .asString().toUpperCase();

        // This only logs a warning; JCEKS and JKS stores are still loaded.
        if (type.equalsIgnoreCase("JCEKS") || type.equalsIgnoreCase("JKS")) {
            logger.warn("JCEKS and JKS KeyStore types are not secure. Consider using PKCS#12 instead");
        }

        // Reads entryPasswordSecretId, passing the older keyEntryPassword name to
        // JsonValues.getWithDeprecation. When no purpose results, the store password purpose is
        // used for entries as well.
        Purpose<GenericSecret> entryPurpose = JsonValues.getWithDeprecation(config, logger,
                CONFIG_KEY_ENTRY_PASSWORD_SECRET_ID, "keyEntryPassword").as(evaluatedWithHeapProperties())
                .as(JsonValues.optionalOf(JsonValues.purposeOf(GenericSecret.class)))
                .orElse(storePasswordPurpose);

        // Loading is left to the store, which calls the loader with a password. The last argument
        // maps an entry's details to its alias and ignores the secret type.
        KeyStoreSecretStore store = new KeyStoreSecretStore(
                new KeyStoreLoader(file, type),
                toSecretsReference(secretsProvider, storePasswordPurpose),
                toSecretsReference(secretsProvider, entryPurpose),
                options,
                (keyDetails, secretType) -> keyDetails.getAlias());

        // The path is made absolute because the change listener compares event paths with equals.
        // autoRefresh is checked to be map-shaped before being passed on.
        keyStoreWatcher = keyStoreWatcher(store, file.toPath().toAbsolutePath(), heap, config.get(CONFIG_AUTO_REFRESH).expect(Map.class));
        return store;
    }

    /**
     * Returns null when autoRefresh.enabled evaluates to false; otherwise returns a watcher driven
     * by the configured executor. enabled defaults to true, so watching is on unless it is set to
     * false.
     */
    @VisibleForTesting
    static KeyStoreWatcher keyStoreWatcher(KeyStoreSecretStore secretStore, Path path, Heap heap,
                                           JsonValue autoRefreshConfig)
            throws HeapException {
        boolean enabled = autoRefreshConfig.get(CONFIG_AUTO_REFRESH_ENABLED)
                .as(JsonValues.evaluated(heap.getProperties()))
                .defaultTo(true)
                .asBoolean();
        if (!enabled) {
            return null;
        }

        // Unlike enabled, this value is not evaluated against heap properties. It is resolved as a
        // heap object and defaults to the one named ScheduledExecutorService.
        ScheduledExecutorService executorService = autoRefreshConfig.get(CONFIG_AUTO_REFRESH_EXECUTOR)
                .defaultTo("ScheduledExecutorService")
                .as(JsonValues.requiredHeapObject(heap, ScheduledExecutorService.class));

        return new KeyStoreWatcher(secretStore, path, executorService);
    }

    @Override
    public void destroy() {
        // The null check covers configurations where auto refresh was disabled.
        if (keyStoreWatcher != null) {
            keyStoreWatcher.close();
        }
    }

    /** Keystore Loader based on KeyStore */
    private record KeyStoreLoader(File file, String type) implements Function<char[], KeyStore, KeyStoreException> {
        /**
         * KeyStore.getInstance throws KeyStoreException for an unknown type before the file is
         * opened. Any failure while opening or loading, such as a wrong password, is wrapped in a
         * KeyStoreException that names the type and path. try-with-resources closes the stream on
         * both outcomes.
         */
        @Override
        public KeyStore apply(char[] password) throws KeyStoreException {
            KeyStore keyStore = KeyStore.getInstance(type);
            try (FileInputStream inputStream = new FileInputStream(file)) {
                keyStore.load(inputStream, password);
            } catch (Exception e) {
                throw new KeyStoreException(
                        String.format("Cannot load %S KeyStoreSecretStore from %s", type, file.getPath()), e);
            }
            return keyStore;
        }
    }

    /**
     * Watch for changes to a keystore.
     */
    @VisibleForTesting
    static class KeyStoreWatcher {

        private final DirectoryWatcher directoryWatcher;
        private final DirectoryWatcher.ChangeListener changeListener;

        /**
         * Directory watching works on directories, so the parent is registered, and events for
         * sibling files arrive too. Only deletions and modifications are registered.
         */
        KeyStoreWatcher(KeyStoreSecretStore secretStore, Path path,
                        ScheduledExecutorService executorService)
                throws HeapException {
            try {
                directoryWatcher = new DirectoryWatcher(executorService);
                changeListener = directoryWatcher.watch(path.getParent(),
                                                        StandardWatchEventKinds.ENTRY_DELETE,
                                                        StandardWatchEventKinds.ENTRY_MODIFY)
                        .onChange((changedPath, event) -> {
                            // Filters out events for other files in the same directory.
                            if (changedPath.equals(path)) {
                                logger.trace("Refreshing keystore secret store {}", changedPath);
                                secretStore.refresh();
                            }
                        })
                        .onOverflow(secretStore::refresh);
            } catch (IOException ioException) {
                // An IOException from creating or registering the watch becomes a HeapException,
                // which fails keyStore.
                throw new HeapException("Exception occurred while configuring keystore monitoring", ioException);
            }
        }

        /**
         * Cancels the listener before shutting down the directory watcher that delivers its
         * events.
         */
        void close() {
            if (changeListener != null) {
                changeListener.cancel();
            }
            if (directoryWatcher != null) {
                directoryWatcher.shutdown();
            }
        }
    }
}
