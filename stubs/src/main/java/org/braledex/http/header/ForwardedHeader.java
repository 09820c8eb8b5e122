// Stand-in for the outside HTTP library: the Forwarded header (RFC 7239).
package org.braledex.http.header;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.braledex.http.protocol.Header;

/** The Forwarded header: one element per proxy the request went through, each with its parameters. */
public final class ForwardedHeader extends Header {

    /** The name of the header. */
    public static final String NAME = "Forwarded";

    private final List<String> values;
    private final List<Map<String, String>> elements;

    private ForwardedHeader(final List<String> values, final List<Map<String, String>> elements) {
        this.values = values;
        this.elements = elements;
    }

    static ForwardedHeader parse(final List<String> values) throws MalformedHeaderException {
        final List<Map<String, String>> elements = new ArrayList<>();
        for (final String value : values) {
            for (final String element : HeaderUtil.split(value, ',')) {
                final Map<String, String> parameters = HeaderUtil.parseParameters(element, ';');
                if (parameters.containsValue(null)) {
                    throw new MalformedHeaderException("Malformed Forwarded element: " + element);
                }
                elements.add(parameters);
            }
        }
        return new ForwardedHeader(List.copyOf(values), elements);
    }

    /**
     * Returns the client address given by the last proxy, without port or brackets.
     *
     * @return the address of its {@code for} parameter, or null if it has none
     */
    public String getLastHopClientIp() {
        if (elements.isEmpty()) {
            return null;
        }
        final String node = elements.get(elements.size() - 1).get("for");
        if (node == null) {
            return null;
        }
        if (node.startsWith("[")) {
            final int end = node.indexOf(']');
            return end < 0 ? node.substring(1) : node.substring(1, end);
        }
        final int colon = node.indexOf(':');
        return colon >= 0 && colon == node.lastIndexOf(':') ? node.substring(0, colon) : node;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public List<String> getValues() {
        return values;
    }
}
