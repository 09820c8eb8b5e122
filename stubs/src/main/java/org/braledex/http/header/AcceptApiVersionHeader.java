// Stand-in for the outside HTTP library: the Accept-API-Version header.
package org.braledex.http.header;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.braledex.http.protocol.Header;
import org.braledex.http.routing.Version;

/** The Accept-API-Version header: the protocol and resource versions a client asks for. */
public final class AcceptApiVersionHeader extends Header {

    /** The name of the header. */
    public static final String NAME = "Accept-API-Version";

    private final Version protocolVersion;
    private final Version resourceVersion;

    /**
     * Creates the header.
     *
     * @param protocolVersion the protocol version, may be null
     * @param resourceVersion the resource version, may be null
     */
    public AcceptApiVersionHeader(final Version protocolVersion, final Version resourceVersion) {
        this.protocolVersion = protocolVersion;
        this.resourceVersion = resourceVersion;
    }

    static AcceptApiVersionHeader parse(final List<String> values) throws MalformedHeaderException {
        final Map<String, String> parameters = HeaderUtil.parseParameters(String.join(",", values), ',');
        try {
            return new AcceptApiVersionHeader(version(parameters.get("protocol")),
                    version(parameters.get("resource")));
        } catch (IllegalArgumentException e) {
            throw new MalformedHeaderException("Malformed Accept-API-Version: " + values, e);
        }
    }

    private static Version version(final String value) {
        return value == null ? null : Version.valueOf(value);
    }

    /**
     * Returns the protocol version.
     *
     * @return the protocol version, or null
     */
    public Version getProtocolVersion() {
        return protocolVersion;
    }

    /**
     * Returns the resource version.
     *
     * @return the resource version, or null
     */
    public Version getResourceVersion() {
        return resourceVersion;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public List<String> getValues() {
        final List<String> parts = new ArrayList<>();
        if (protocolVersion != null) {
            parts.add("protocol=" + protocolVersion);
        }
        if (resourceVersion != null) {
            parts.add("resource=" + resourceVersion);
        }
        return parts.isEmpty() ? List.of() : List.of(String.join(",", parts));
    }
}
