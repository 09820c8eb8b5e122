// Stand-in for the outside HTTP library: the Location header.
package org.braledex.http.header;

import java.util.List;

import org.braledex.http.protocol.Header;
import org.braledex.http.protocol.Message;

/** The Location header: the URI a response redirects to. */
public final class LocationHeader extends Header {

    /** The name of the header. */
    public static final String NAME = "Location";

    private final String locationUri;

    /**
     * Creates the header.
     *
     * @param locationUri the URI, may be null
     */
    public LocationHeader(final String locationUri) {
        this.locationUri = locationUri;
    }

    /**
     * Reads the Location header of a message.
     *
     * @param message the message
     * @return the header, whose URI is null if the message has none
     */
    public static LocationHeader valueOf(final Message<?> message) {
        return parse(message.getHeaders().getAll(NAME));
    }

    static LocationHeader parse(final List<String> values) {
        return new LocationHeader(values.isEmpty() ? null : values.get(0));
    }

    /**
     * Returns the URI.
     *
     * @return the URI, or null
     */
    public String getLocationUri() {
        return locationUri;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public List<String> getValues() {
        return locationUri == null ? List.of() : List.of(locationUri);
    }
}
