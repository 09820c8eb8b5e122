package org.braledex.openig.util;

import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to retrieve key from PKCS12 or JKS key store.
 */
public final class KeyStoreUtil {

    private static final Logger logger = LoggerFactory.getLogger(KeyStoreUtil.class);

    private KeyStoreUtil() {
        // Not Used.
    }

    /**
     * Default extensions for keystores. Mapped by extension, value is the store type.
     */
    // @formatter:off
    private static final Map<String, String> DEFAULT_KEY_STORE_EXTENSIONS = Stream.of(
            new String[][] {
                { "jks", "JKS" },
                { "jceks", "JCEKS"},
                { "p12", "PKCS12" },
                { "pfx", "PKCS12" },
                { "pkcs12", "PKCS12" }
            })
            .collect(Collectors.toMap(sub -> sub[0], sub -> sub[1]));
    // @formatter:on


    /**
     * Returns the private key in the specified key store by using its alias and protection password.
     *
     * @param keyStore       The key store to get the key from.
     * @param keyAlias  The alias for retrieving the key.
     * @param keyPassword     The password to access the required key.
     *
     * @return (Private) Key retrieved from the key store.
     */
    public static Key getKey(final KeyStore keyStore, final String keyAlias, final String keyPassword) {

        try {
            // A null password throws NullPointerException here, and it is not caught. A missing
            // alias, or an alias that names no key entry, yields null instead of an exception.
            Key key = keyStore.getKey(keyAlias, keyPassword.toCharArray());

            if (key != null) {
                return key;
            } else {
                logger.error("There is no key matching the alias '{}'", keyAlias);
            }
        } catch (KeyStoreException e) {
            // KeyStore.getKey throws this when the store was never loaded.
            logger.error("Keystore has not been initialized", e);
        } catch (NoSuchAlgorithmException e) {
            logger.error("The algorithm for recovering the key '{}' from the keystore cannot be found", keyAlias, e);
        } catch (UnrecoverableKeyException e) {
            logger.error("The key '{}' cannot be recovered from the keystore", keyAlias, e);
        }

        // Every failure path logs and then ends here. Callers only ever see
        // IllegalArgumentException, with no cause attached.
        throw new IllegalArgumentException(
                String.format("Unable to retrieve the private key (matching the alias '%s') from the keystore.",
                        keyAlias));
    }

    /**
     * Try to deduce the type of the key store from the extension (".jks" is JKS, ".jceks" is JCEKS, ".p12", ".pfx"
     * and ".pkcs12" are PKCS12 and everything else is PKCS12).
     *
     * @param file File to read.
     * @return One of "JCEKS", "JKS" or "PKCS12" types.
     */
    public static String storeTypeFromKeyStore(String file) {
        // The last dot is used, so "store.old.p12" gives "p12". A dot in a directory name counts
        // too: "/conf.d/keystore" gives "d/keystore", which falls back to PKCS12.
        final int dotIndex = file.lastIndexOf('.');

        String storeType = "PKCS12";

        if (dotIndex != -1) {
            // Matching is case-insensitive, so "KEYS.JKS" maps to JKS.
            final String ext = file.substring(dotIndex + 1).toLowerCase();
            // Unknown extensions, such as "a.bak", keep the PKCS12 default, as do names with no
            // dot.
            storeType = DEFAULT_KEY_STORE_EXTENSIONS.getOrDefault(ext, storeType);
        }
        return storeType;
    }
}
