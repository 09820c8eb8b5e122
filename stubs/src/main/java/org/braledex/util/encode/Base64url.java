// Stand-in for the outside utility library: Base64url encoding.
package org.braledex.util.encode;

/** Base64url encoding (RFC 4648 URL-safe alphabet, without padding). */
public final class Base64url {

    private Base64url() {
    }

    /**
     * Encodes bytes.
     *
     * @param bytes the bytes
     * @return the Base64url text, without padding
     */
    public static String encode(final byte[] bytes) {
        return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
