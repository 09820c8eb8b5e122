// Stand-in for the outside HTTP library: the Referer header.
package org.braledex.http.header;

import java.util.List;

import org.braledex.http.protocol.Header;

/** The Referer header: the URI of the page the request comes from. */
public final class ReferrerHeader extends Header {

    /** The name of the header, spelled as HTTP spells it. */
    public static final String NAME = "Referer";

    private final String uri;

    /**
     * Creates the header.
     *
     * @param uri the URI, may be null
     */
    public ReferrerHeader(final String uri) {
        this.uri = uri;
    }

    static ReferrerHeader parse(final List<String> values) {
        return new ReferrerHeader(values.isEmpty() ? null : values.get(0));
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public List<String> getValues() {
        return uri == null ? List.of() : List.of(uri);
    }
}
