// Stand-in for the outside HTTP library: the Content-Type header.
package org.braledex.http.header;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import org.braledex.http.protocol.Header;
import org.braledex.http.protocol.Message;

/** The Content-Type header: a media type with its parameters (charset, boundary). */
public final class ContentTypeHeader extends Header {

    /** The name of the header. */
    public static final String NAME = "Content-Type";

    private final String value;
    private final String type;
    private final Map<String, String> parameters;

    private ContentTypeHeader(final String value) {
        this.value = value;
        if (value == null) {
            this.type = null;
            this.parameters = Map.of();
        } else {
            final int semicolon = value.indexOf(';');
            this.type = (semicolon < 0 ? value : value.substring(0, semicolon)).trim();
            this.parameters = semicolon < 0 ? Map.of()
                    : HeaderUtil.parseParameters(value.substring(semicolon + 1), ';');
        }
    }

    /**
     * Parses a Content-Type value.
     *
     * @param value the value, such as {@code "text/html; charset=UTF-8"}; may be null
     * @return the header
     */
    public static ContentTypeHeader valueOf(final String value) {
        return new ContentTypeHeader(value);
    }

    /**
     * Reads the Content-Type of a message.
     *
     * @param message the message
     * @return the header, whose type is null if the message has none
     */
    public static ContentTypeHeader valueOf(final Message<?> message) {
        return parse(message.getHeaders().getAll(NAME));
    }

    static ContentTypeHeader parse(final List<String> values) {
        return new ContentTypeHeader(values.isEmpty() ? null : values.get(0));
    }

    /**
     * Returns the media type, without parameters.
     *
     * @return the media type, such as {@code "text/html"}, or null
     */
    public String getType() {
        return type;
    }

    /**
     * Returns the charset parameter.
     *
     * @return the charset, or null if there is none or it is unknown
     */
    public Charset getCharset() {
        final String charset = parameters.get("charset");
        try {
            return charset == null ? null : Charset.forName(charset);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public List<String> getValues() {
        return value == null ? List.of() : List.of(value);
    }
}
