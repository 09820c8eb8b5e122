package org.braledex.openig.openam;

import static java.util.Objects.requireNonNull;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.braledex.services.context.AbstractContext;
import org.braledex.services.context.Context;

/**
 * Context whose room is to store the user's captured password in memory.
 */
public class CapturedUserPasswordContext extends AbstractContext {

    /** Name used to retrieve this context in the whole route. */
    public static final String NAME = "capturedPassword";

    /** User's password value in a raw form. */
    private final byte[] password;

    /**
     * Creates a new context related to {@code parent} with a {@code password} value.
     *
     * @param parent {@link Context} parent context
     * @param password {@code byte[]} user's captured password in clear text
     */
    CapturedUserPasswordContext(final Context parent, final byte[] password) {
        super(parent, NAME);
        this.password = requireNonNull(password);
    }

    /**
     * Gets the password value.
     *
     * @return the {@code byte[]} array holding the password value (not a copy).
     */
    public byte[] getRaw() {
        return password;
    }

    /**
     * Returns the user's password as a String.
     *
     * @return password as string
     */
    public String getValue() {
        return getValue(StandardCharsets.UTF_8);
    }

    /**
     * Returns the user's password as a String with a specified encoding.
     *
     * @param charset the charset used to decode the password bytes
     * @return password as string
     */
    public String getValue(Charset charset) {
        return new String(password, charset).trim();
    }

}
