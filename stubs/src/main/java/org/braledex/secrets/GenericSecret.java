// Stand-in for the outside secrets library: a secret made of raw bytes, such as a password.
package org.braledex.secrets;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.util.Arrays;

import org.braledex.util.Function;

/** A secret made of raw bytes (a password, a shared key); the bytes are only lent to a function. */
public class GenericSecret extends Secret {

    private final byte[] secret;

    GenericSecret(final SecretBuilder builder, final byte[] secret) {
        super(builder);
        this.secret = secret.clone();
    }

    /**
     * Returns a secret holding a password (as UTF-8 bytes) that never expires.
     *
     * @param password the password
     * @return the secret
     */
    public static GenericSecret password(final char[] password) {
        final SecretBuilder builder = new SecretBuilder().password(password);
        return new GenericSecret(builder, builder.getBytes());
    }

    /**
     * Applies a function to a copy of the secret bytes, wiped afterwards.
     *
     * @param function the function
     * @param <R> the result type
     * @param <E> the exception the function may throw
     * @return the result of the function
     * @throws E when the function throws it
     */
    public <R, E extends Exception> R reveal(final Function<byte[], R, E> function) throws E {
        final byte[] copy = secret.clone();
        try {
            return function.apply(copy);
        } finally {
            Arrays.fill(copy, (byte) 0);
        }
    }

    /**
     * Applies a function to the secret decoded as UTF-8 characters, wiped afterwards.
     *
     * @param function the function
     * @param <R> the result type
     * @param <E> the exception the function may throw
     * @return the result of the function
     * @throws E when the function throws it
     */
    public <R, E extends Exception> R revealAsUtf8(final Function<char[], R, E> function) throws E {
        final CharBuffer buffer = UTF_8.decode(ByteBuffer.wrap(secret));
        final char[] chars = Arrays.copyOfRange(buffer.array(), buffer.position(), buffer.limit());
        Arrays.fill(buffer.array(), '\0');
        try {
            return function.apply(chars);
        } finally {
            Arrays.fill(chars, '\0');
        }
    }
}
