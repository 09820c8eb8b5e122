// Stand-in for the outside utility library: Base64 encoding.
package org.braledex.util.encode;

/** Base64 encoding (RFC 4648, with padding). */
public final class Base64 {

    private Base64() {
    }

    /**
     * Encodes bytes.
     *
     * @param bytes the bytes
     * @return the Base64 text
     */
    public static String encode(final byte[] bytes) {
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * Decodes Base64 text; white space is ignored.
     *
     * @param text the Base64 text
     * @return the bytes, or {@code null} if the text is null or not valid Base64
     */
    public static byte[] decode(final String text) {
        if (text == null) {
            return null;
        }
        try {
            return java.util.Base64.getDecoder().decode(text.replaceAll("\\s", ""));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
