package org.braledex.openig.http.protocol;

import java.util.ArrayList;
import java.util.List;

import org.braledex.http.header.MalformedHeaderException;
import org.braledex.http.header.SetCookieHeader;
import org.braledex.http.protocol.Cookie;
import org.braledex.http.protocol.Response;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Helpers for cookie operations on responses. */
public final class CookieUtils {

    private static final Logger logger = LoggerFactory.getLogger(CookieUtils.class);

    private CookieUtils() {
    }

    /**
     * Adds a {@link Cookie} to the response.
     *
     * @param response
     *         the response to add the cookie in.
     * @param cookie
     *         the cookie to add in the response.
     */
    public static void addCookieInResponse(final Response response, final Cookie cookie) {
        // Cookies already in Set-Cookie are kept and the new one appended. The header is then
        // replaced whole, so earlier cookies survive only because they were read back first.
        List<Cookie> cookies = getOriginalCookies(response);
        cookies.add(cookie);
        response.modifyHeaders(headers -> headers.put(new SetCookieHeader(cookies)));
    }

    private static List<Cookie> getOriginalCookies(final Response response) {
        try {
            SetCookieHeader header = response.getHeaders().get(SetCookieHeader.class);
            if (header != null) {
                // Copied so that adding the new cookie does not touch the list held by the parsed
                // header.
                return new ArrayList<>(header.getCookies());
            }
        } catch (MalformedHeaderException e) {
            // A malformed header is treated as empty. Its cookies are dropped, and the rewritten
            // header holds only the added cookie.
            logger.debug("Can't rebuild set-cookie header, ignoring", e);
        }
        return new ArrayList<>();
    }
}
