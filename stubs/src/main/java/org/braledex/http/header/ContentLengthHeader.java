// Stand-in for the outside HTTP library: the Content-Length header.
package org.braledex.http.header;

import java.util.List;

import org.braledex.http.protocol.Header;
import org.braledex.http.protocol.Message;

/** The Content-Length header: the length of the entity in bytes. */
public final class ContentLengthHeader extends Header {

    /** The name of the header. */
    public static final String NAME = "Content-Length";

    private final long length;

    /**
     * Creates the header.
     *
     * @param length the length in bytes, -1 if unknown
     */
    public ContentLengthHeader(final long length) {
        this.length = length;
    }

    /**
     * Reads the Content-Length of a message.
     *
     * @param message the message
     * @return the header, whose length is -1 if the message has none or it is malformed
     */
    public static ContentLengthHeader valueOf(final Message<?> message) {
        try {
            return parse(message.getHeaders().getAll(NAME));
        } catch (MalformedHeaderException e) {
            return new ContentLengthHeader(-1);
        }
    }

    static ContentLengthHeader parse(final List<String> values) throws MalformedHeaderException {
        if (values.isEmpty()) {
            return new ContentLengthHeader(-1);
        }
        try {
            final long length = Long.parseLong(values.get(0).trim());
            if (length < 0) {
                throw new MalformedHeaderException("Negative Content-Length: " + length);
            }
            return new ContentLengthHeader(length);
        } catch (NumberFormatException e) {
            throw new MalformedHeaderException("Malformed Content-Length: " + values.get(0), e);
        }
    }

    /**
     * Returns the length.
     *
     * @return the length in bytes, -1 if unknown
     */
    public long getLength() {
        return length;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public List<String> getValues() {
        return length < 0 ? List.of() : List.of(Long.toString(length));
    }
}
