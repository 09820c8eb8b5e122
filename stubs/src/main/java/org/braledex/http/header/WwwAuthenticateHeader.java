// Stand-in for the outside HTTP library: the WWW-Authenticate header.
package org.braledex.http.header;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.braledex.http.protocol.Header;

/** The WWW-Authenticate header: the authentication challenges of a response, one value each. */
public final class WwwAuthenticateHeader extends Header {

    /** The name of the header. */
    public static final String NAME = "WWW-Authenticate";

    private final List<String> challenges;

    /** Creates the header with no challenge. */
    public WwwAuthenticateHeader() {
        this(List.of());
    }

    /**
     * Creates the header from its raw values, one challenge each.
     *
     * @param challenges the raw challenges
     */
    WwwAuthenticateHeader(final List<String> challenges) {
        this.challenges = new ArrayList<>(challenges);
    }

    /**
     * Adds a challenge, such as {@code Bearer realm="example", error="invalid_token"}.
     *
     * @param scheme the authentication scheme
     * @param realm the realm, may be null
     * @param parameters the other parameters, may be null
     * @return this header
     */
    public WwwAuthenticateHeader addChallenge(final String scheme, final String realm,
            final Map<String, String> parameters) {
        final List<String> parts = new ArrayList<>();
        if (realm != null) {
            parts.add("realm=" + HeaderUtil.quote(realm));
        }
        if (parameters != null) {
            parameters.forEach((name, value) -> parts.add(name + "=" + HeaderUtil.quote(value)));
        }
        challenges.add(parts.isEmpty() ? scheme : scheme + " " + String.join(", ", parts));
        return this;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public List<String> getValues() {
        return challenges;
    }
}
