// Stand-in for the outside HTTP library: the Set-Cookie header of a response.
package org.braledex.http.header;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.braledex.http.protocol.Cookie;
import org.braledex.http.protocol.Header;
import org.braledex.http.protocol.Message;

/** The Set-Cookie header of a response: one value per cookie, with its attributes. */
public final class SetCookieHeader extends Header {

    /** The name of the header. */
    public static final String NAME = "Set-Cookie";

    private final List<Cookie> cookies;

    /**
     * Creates the header.
     *
     * @param cookies the cookies
     */
    public SetCookieHeader(final List<Cookie> cookies) {
        this.cookies = cookies;
    }

    /**
     * Reads the cookies a response sets; malformed values are skipped.
     *
     * @param message the response
     * @return the header, with no cookie if the response sets none
     */
    public static SetCookieHeader valueOf(final Message<?> message) {
        final List<Cookie> cookies = new ArrayList<>();
        for (final String value : message.getHeaders().getAll(NAME)) {
            try {
                cookies.add(parseCookie(value));
            } catch (MalformedHeaderException e) {
                // skipped
            }
        }
        return new SetCookieHeader(cookies);
    }

    static SetCookieHeader parse(final List<String> values) throws MalformedHeaderException {
        final List<Cookie> cookies = new ArrayList<>();
        for (final String value : values) {
            cookies.add(parseCookie(value));
        }
        return new SetCookieHeader(cookies);
    }

    private static Cookie parseCookie(final String value) throws MalformedHeaderException {
        final List<String> parts = HeaderUtil.split(value, ';');
        final int equals = parts.isEmpty() ? -1 : parts.get(0).indexOf('=');
        if (equals <= 0) {
            throw new MalformedHeaderException("Malformed Set-Cookie: " + value);
        }
        final Cookie cookie = new Cookie().setName(parts.get(0).substring(0, equals).trim())
                .setValue(HeaderUtil.unquote(parts.get(0).substring(equals + 1).trim()));
        for (final String attribute : parts.subList(1, parts.size())) {
            final int eq = attribute.indexOf('=');
            final String name = (eq < 0 ? attribute : attribute.substring(0, eq)).trim().toLowerCase(Locale.ROOT);
            final String attributeValue = eq < 0 ? null : attribute.substring(eq + 1).trim();
            switch (name) {
            case "expires" -> cookie.setExpires(HeaderUtil.parseDate(attributeValue));
            case "max-age" -> cookie.setMaxAge(parseInt(attributeValue, value));
            case "domain" -> cookie.setDomain(attributeValue);
            case "path" -> cookie.setPath(attributeValue);
            case "secure" -> cookie.setSecure(true);
            case "httponly" -> cookie.setHttpOnly(true);
            case "samesite" -> cookie.setSameSite(Cookie.SameSite.parse(attributeValue));
            default -> {
                // unknown attributes are ignored
            }
            }
        }
        return cookie;
    }

    private static Integer parseInt(final String number, final String value) throws MalformedHeaderException {
        try {
            return Integer.valueOf(number);
        } catch (NumberFormatException e) {
            throw new MalformedHeaderException("Malformed Max-Age in Set-Cookie: " + value, e);
        }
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
        final List<String> values = new ArrayList<>();
        for (final Cookie cookie : cookies) {
            final StringBuilder sb = new StringBuilder(cookie.getName()).append('=')
                    .append(cookie.getValue() == null ? "" : cookie.getValue());
            if (cookie.getExpires() != null) {
                sb.append("; Expires=").append(HeaderUtil.formatDate(cookie.getExpires()));
            }
            if (cookie.getMaxAge() != null) {
                sb.append("; Max-Age=").append(cookie.getMaxAge());
            }
            if (cookie.getDomain() != null) {
                sb.append("; Domain=").append(cookie.getDomain());
            }
            if (cookie.getPath() != null) {
                sb.append("; Path=").append(cookie.getPath());
            }
            if (Boolean.TRUE.equals(cookie.isSecure())) {
                sb.append("; Secure");
            }
            if (Boolean.TRUE.equals(cookie.isHttpOnly())) {
                sb.append("; HttpOnly");
            }
            if (cookie.getSameSite() != null) {
                sb.append("; SameSite=").append(cookie.getSameSite());
            }
            values.add(sb.toString());
        }
        return values;
    }
}
