// Stand-in for the outside HTTP library: the X-Forwarded-For header.
package org.braledex.http.header;

import java.util.ArrayList;
import java.util.List;

import org.braledex.http.protocol.Header;

/** The X-Forwarded-For header: the addresses of the client and of the proxies, in order. */
public final class XForwardedForHeader extends Header {

    /** The name of the header. */
    public static final String NAME = "X-Forwarded-For";

    private final List<String> values;
    private final List<String> addresses = new ArrayList<>();

    /**
     * Creates the header from its raw values, each a comma-separated list of addresses.
     *
     * @param values the raw values
     */
    XForwardedForHeader(final List<String> values) {
        this.values = List.copyOf(values);
        values.forEach(value -> addresses.addAll(HeaderUtil.split(value, ',')));
    }

    /**
     * Returns the address added by the last proxy.
     *
     * @return the last address, or null if there is none
     */
    public String getLastHopIpAddress() {
        return addresses.isEmpty() ? null : addresses.get(addresses.size() - 1);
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
