// Stand-in for the outside HTTP library: helpers to build and encode URIs.
package org.braledex.http.util;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.braledex.http.protocol.Form;

/** Helpers to build URIs from encoded parts, and to encode and decode their parts. */
public final class Uris {

    /** Characters left as they are in a path element, besides letters and digits. */
    private static final String PATH_ELEMENT_SAFE = "-._~!$&'()*+,;=:@";
    /** Characters left as they are in a query parameter name or value, besides letters and digits. */
    private static final String QUERY_PARAMETER_SAFE = "-._~!$'()*,:@/?";

    private Uris() {
    }

    /**
     * Builds a URI from its encoded parts.
     *
     * @param scheme the scheme, may be null
     * @param rawUserInfo the encoded user info, may be null
     * @param host the host, may be null
     * @param port the port, -1 for none
     * @param rawPath the encoded path, may be null
     * @param rawQuery the encoded query, may be null
     * @param rawFragment the encoded fragment, may be null
     * @return the URI
     * @throws URISyntaxException if the parts do not make a URI
     */
    public static URI create(final String scheme, final String rawUserInfo, final String host, final int port,
            final String rawPath, final String rawQuery, final String rawFragment) throws URISyntaxException {
        final StringBuilder sb = new StringBuilder();
        if (scheme != null) {
            sb.append(scheme).append(':');
        }
        if (host != null) {
            sb.append("//");
            if (rawUserInfo != null) {
                sb.append(rawUserInfo).append('@');
            }
            sb.append(host.indexOf(':') >= 0 && !host.startsWith("[") ? "[" + host + "]" : host);
            if (port != -1) {
                sb.append(':').append(port);
            }
        }
        if (rawPath != null) {
            sb.append(rawPath);
        }
        if (rawQuery != null) {
            sb.append('?').append(rawQuery);
        }
        if (rawFragment != null) {
            sb.append('#').append(rawFragment);
        }
        return new URI(sb.toString());
    }

    /**
     * Returns the URI with the scheme, user info, host and port of the base, and its own path, query and fragment.
     *
     * @param uri the URI to move
     * @param base the base URI, may be null
     * @return the rebased URI
     */
    public static URI rebase(final URI uri, final URI base) {
        if (base == null) {
            return uri;
        }
        try {
            return create(base.getScheme(), base.getRawUserInfo(), base.getHost(), base.getPort(),
                    uri.getRawPath(), uri.getRawQuery(), uri.getRawFragment());
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Returns the URI with its query replaced by the form.
     *
     * @param uri the URI
     * @param query the new query parameters; an empty form removes the query
     * @return the new URI
     */
    public static URI withQuery(final URI uri, final Form query) {
        return replaceQuery(uri, query.isEmpty() ? null : query.toQueryString());
    }

    /**
     * Returns the URI with the form's parameters added after its query.
     *
     * @param uri the URI
     * @param query the parameters to add
     * @return the new URI
     */
    public static URI appendQuery(final URI uri, final Form query) {
        if (query.isEmpty()) {
            return uri;
        }
        final String rawQuery = uri.getRawQuery();
        return replaceQuery(uri, rawQuery == null || rawQuery.isEmpty()
                ? query.toQueryString()
                : rawQuery + "&" + query.toQueryString());
    }

    private static URI replaceQuery(final URI uri, final String rawQuery) {
        try {
            return create(uri.getScheme(), uri.getRawUserInfo(), uri.getHost(), uri.getPort(), uri.getRawPath(),
                    rawQuery, uri.getRawFragment());
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Encodes a path element (the text between two slashes).
     *
     * @param element the decoded element
     * @return the encoded element
     */
    public static String urlEncodePathElement(final String element) {
        return percentEncode(element, PATH_ELEMENT_SAFE);
    }

    /**
     * Encodes a decoded path element by element, keeping its slashes.
     *
     * @param path the decoded path, may be null
     * @return the encoded path, or null
     */
    public static String urlEncodePath(final String path) {
        if (path == null) {
            return null;
        }
        final StringBuilder sb = new StringBuilder();
        final String[] elements = path.split("/", -1);
        for (int i = 0; i < elements.length; i++) {
            sb.append(i == 0 ? "" : "/").append(urlEncodePathElement(elements[i]));
        }
        return sb.toString();
    }

    /**
     * Encodes a query parameter name or value with percent escapes.
     *
     * @param value the decoded name or value
     * @return the encoded name or value
     */
    public static String urlEncodeQueryParameterNameOrValue(final String value) {
        return percentEncode(value, QUERY_PARAMETER_SAFE);
    }

    /**
     * Encodes a form parameter name or value as {@code application/x-www-form-urlencoded} does.
     *
     * @param value the decoded name or value
     * @return the encoded name or value
     */
    public static String formEncodeParameterNameOrValue(final String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * Decodes a form or query parameter name or value; a plus stands for a space.
     *
     * @param value the encoded name or value
     * @return the decoded name or value
     */
    public static String formDecodeParameterNameOrValue(final String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    private static String percentEncode(final String value, final String safe) {
        if (value == null) {
            return null;
        }
        final StringBuilder sb = new StringBuilder();
        for (final byte b : value.getBytes(StandardCharsets.UTF_8)) {
            final char c = (char) (b & 0xff);
            if (c < 0x80 && (Character.isLetterOrDigit(c) || safe.indexOf(c) >= 0)) {
                sb.append(c);
            } else {
                sb.append('%').append(Character.toUpperCase(Character.forDigit((c >> 4) & 0xf, 16)))
                        .append(Character.toUpperCase(Character.forDigit(c & 0xf, 16)));
            }
        }
        return sb.toString();
    }
}
