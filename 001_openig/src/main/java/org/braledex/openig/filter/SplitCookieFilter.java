package org.braledex.openig.filter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.http.header.CookieHeader;
import org.braledex.http.header.SetCookieHeader;
import org.braledex.http.protocol.Cookie;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.services.context.Context;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/**
 * Lets a cookie grow over the size a browser keeps: a value longer than {@value #MAX_PART_LENGTH} characters set
 * by the response is split into the numbered cookies {@code <name>_1}, {@code <name>_2}... that are joined back
 * into the one cookie on the next request. Parts the browser holds and the new value does not need are expired.
 */
public class SplitCookieFilter implements Filter {

    /** The longest value of one cookie (a browser keeps 4096 bytes of name, value and attributes). */
    static final int MAX_PART_LENGTH = 3800;

    private static final Date EPOCH = new Date(0L);

    private final String cookieName;

    /**
     * Creates the filter.
     *
     * @param cookieName the name of the cookie that may be split
     */
    public SplitCookieFilter(final String cookieName) {
        this.cookieName = Objects.requireNonNull(cookieName);
    }

    @Override
    public Promise<Response, NeverThrowsException> filter(final Context context, final Request request,
                                                          final Handler next) {
        final List<Cookie> cookies = new ArrayList<>(CookieHeader.valueOf(request).getCookies());
        final boolean whole = cookies.stream().anyMatch(cookie -> cookieName.equals(cookie.getName()));
        final StringBuilder joined = new StringBuilder();
        int parts = 0;
        for (Cookie part = find(cookies, partName(1)); part != null; part = find(cookies, partName(parts + 1))) {
            joined.append(part.getValue());
            cookies.remove(part);
            parts++;
        }
        if (parts > 0 && !whole) {
            cookies.add(new Cookie().setName(cookieName).setValue(joined.toString()));
            request.getHeaders().put(new CookieHeader(cookies));
        }
        final int partsInRequest = parts;
        return next.handle(context, request).thenOnResult(response -> split(response, whole, partsInRequest));
    }

    private void split(final Response response, final boolean wholeInRequest, final int partsInRequest) {
        final List<Cookie> cookies = SetCookieHeader.valueOf(response).getCookies();
        final Cookie cookie = find(cookies, cookieName);
        if (cookie == null) {
            return;
        }
        final List<Cookie> result = new ArrayList<>(cookies);
        final String value = cookie.getValue() == null ? "" : cookie.getValue();
        int parts = 0;
        if (value.length() > MAX_PART_LENGTH) {
            result.remove(cookie);
            for (int start = 0; start < value.length(); start += MAX_PART_LENGTH) {
                result.add(copy(cookie, partName(++parts))
                        .setValue(value.substring(start, Math.min(value.length(), start + MAX_PART_LENGTH))));
            }
            if (wholeInRequest) {
                result.add(expired(cookie, cookieName));
            }
        }
        for (int part = parts + 1; part <= partsInRequest; part++) {
            result.add(expired(cookie, partName(part)));
        }
        response.getHeaders().put(new SetCookieHeader(result));
    }

    private String partName(final int part) {
        return cookieName + "_" + part;
    }

    private static Cookie find(final List<Cookie> cookies, final String name) {
        return cookies.stream().filter(cookie -> name.equals(cookie.getName())).findFirst().orElse(null);
    }

    private static Cookie expired(final Cookie cookie, final String name) {
        return copy(cookie, name).setValue("").setExpires(EPOCH).setMaxAge(null);
    }

    private static Cookie copy(final Cookie cookie, final String name) {
        return new Cookie().setName(name)
                           .setValue(cookie.getValue())
                           .setExpires(cookie.getExpires())
                           .setMaxAge(cookie.getMaxAge())
                           .setDomain(cookie.getDomain())
                           .setPath(cookie.getPath())
                           .setSecure(cookie.isSecure())
                           .setHttpOnly(cookie.isHttpOnly())
                           .setSameSite(cookie.getSameSite());
    }
}
