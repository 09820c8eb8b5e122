package org.braledex.openig.util;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.braledex.util.encode.Base64url;

/**
 * Collects utility for random generation (strings and such).
 */
public final class Randoms {

    private Randoms() {
    }

    /**
     * Used to generates the secure random values.
     */
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    /**
     * Generates a secure random value from 160 random bits, written in base 36.
     *
     * @return A secure random value.
     */
    public static String generateSecureRandomValue() {

        // 160 bits in base 36 give at most 31 characters. Leading zero bits give shorter strings,
        // so the length varies.
        return new BigInteger(160, SECURE_RANDOM).toString(36);
    }

    /**
     * Generates a random value (base 64 url friendly) from 20 random bytes.
     *
     * @return A random URL safe value.
     */
    public static String generateSessionId() {
        // 20 bytes is 160 bits, the same entropy as generateSecureRandomValue, encoded with
        // URL-safe characters.
        final byte[] sessionID = new byte[20];
        SECURE_RANDOM.nextBytes(sessionID);
        return Base64url.encode(sessionID);
    }

    /**
     * Interface describing a simple function that generates a url friendly
     * random string.
     */
    @FunctionalInterface
    public interface UrlFriendlyRandomStringGenerator {

        /**
         * Generates the random value.
         *
         * @return The random value.
         */
        String generate();
    }
}
