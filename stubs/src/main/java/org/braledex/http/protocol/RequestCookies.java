// Stand-in for the outside HTTP library: the cookies of a request, by name.
package org.braledex.http.protocol;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.braledex.http.header.CookieHeader;

/** The cookies of a request by name, read from its Cookie headers at each call; read-only. */
public final class RequestCookies extends AbstractMap<String, List<Cookie>> {

    private final Request request;

    RequestCookies(final Request request) {
        this.request = request;
    }

    @Override
    public Set<Map.Entry<String, List<Cookie>>> entrySet() {
        final Map<String, List<Cookie>> cookies = new LinkedHashMap<>();
        for (final Cookie cookie : CookieHeader.valueOf(request).getCookies()) {
            cookies.computeIfAbsent(cookie.getName(), name -> new ArrayList<>()).add(cookie);
        }
        return cookies.entrySet();
    }
}
