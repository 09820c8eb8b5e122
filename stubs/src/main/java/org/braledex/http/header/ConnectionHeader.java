// Stand-in for the outside HTTP library: the Connection header.
package org.braledex.http.header;

import java.util.ArrayList;
import java.util.List;

import org.braledex.http.protocol.Header;
import org.braledex.http.protocol.Message;

/** The Connection header: the tokens naming the options and hop-by-hop headers of the connection. */
public final class ConnectionHeader extends Header {

    /** The name of the header. */
    public static final String NAME = "Connection";

    private final List<String> tokens;

    /**
     * Creates the header from its raw values, each a comma-separated list of tokens.
     *
     * @param values the raw values
     */
    ConnectionHeader(final List<String> values) {
        this.tokens = new ArrayList<>();
        values.forEach(value -> tokens.addAll(HeaderUtil.split(value, ',')));
    }

    /**
     * Reads the Connection header of a message.
     *
     * @param message the message
     * @return the header, with no token if the message has none
     */
    public static ConnectionHeader valueOf(final Message<?> message) {
        return new ConnectionHeader(message.getHeaders().getAll(NAME));
    }

    /**
     * Returns the tokens.
     *
     * @return the tokens, may be empty
     */
    public List<String> getTokens() {
        return tokens;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public List<String> getValues() {
        return tokens.isEmpty() ? List.of() : List.of(String.join(", ", tokens));
    }
}
