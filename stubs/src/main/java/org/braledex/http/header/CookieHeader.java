// Stand-in for the outside HTTP library: the Cookie header of a request.
package org.braledex.http.header;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.braledex.http.protocol.Cookie;
import org.braledex.http.protocol.Header;
import org.braledex.http.protocol.Message;

/** The Cookie header of a request: the name and value of each cookie the client sends. */
public final class CookieHeader extends Header {

    /** The name of the header. */
    public static final String NAME = "Cookie";

    private final List<Cookie> cookies;

    /**
     * Creates the header.
     *
     * @param cookies the cookies
     */
    public CookieHeader(final List<Cookie> cookies) {
        this.cookies = cookies;
    }

    /**
     * Reads the cookies of a request.
     *
     * @param message the request
     * @return the header, with no cookie if the request has none
     */
    public static CookieHeader valueOf(final Message<?> message) {
        return parse(message.getHeaders().getAll(NAME));
    }

    static CookieHeader parse(final List<String> values) {
        final List<Cookie> cookies = new ArrayList<>();
        for (final String value : values) {
            for (final String pair : HeaderUtil.split(value, ';')) {
                final int equals = pair.indexOf('=');
                final String name = (equals < 0 ? pair : pair.substring(0, equals)).trim();
                if (!name.isEmpty() && !name.startsWith("$")) {
                    cookies.add(new Cookie().setName(name)
                            .setValue(equals < 0 ? "" : HeaderUtil.unquote(pair.substring(equals + 1).trim())));
                }
            }
        }
        return new CookieHeader(cookies);
    }

    /**
     * Returns the cookies.
     *
     * @return the cookies, in their order
     */
    public List<Cookie> getCookies() {
        return cookies;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public List<String> getValues() {
        return cookies.isEmpty() ? List.of()
                : List.of(cookies.stream().map(c -> c.getName() + "=" + c.getValue())
                        .collect(Collectors.joining("; ")));
    }
}
