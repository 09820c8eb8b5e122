// Stand-in for the outside HTTP library: helpers to parse and format header values.
package org.braledex.http.header;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.braledex.http.protocol.Header;

/** Helpers to parse and format header values, and to read typed headers from their raw values. */
public final class HeaderUtil {

    /** Parses the raw values of a header into its typed form. */
    @FunctionalInterface
    private interface Parser {
        Header parse(List<String> values) throws MalformedHeaderException;
    }

    private static final Map<Class<?>, Map.Entry<String, Parser>> TYPED_HEADERS = Map.ofEntries(
            Map.entry(AcceptApiVersionHeader.class, Map.entry(AcceptApiVersionHeader.NAME,
                    AcceptApiVersionHeader::parse)),
            Map.entry(AuthorizationHeader.class, Map.entry(AuthorizationHeader.NAME, AuthorizationHeader::parse)),
            Map.entry(ConnectionHeader.class, Map.entry(ConnectionHeader.NAME, ConnectionHeader::new)),
            Map.entry(ContentLengthHeader.class, Map.entry(ContentLengthHeader.NAME, ContentLengthHeader::parse)),
            Map.entry(ContentTypeHeader.class, Map.entry(ContentTypeHeader.NAME, ContentTypeHeader::parse)),
            Map.entry(CookieHeader.class, Map.entry(CookieHeader.NAME, CookieHeader::parse)),
            Map.entry(LocationHeader.class, Map.entry(LocationHeader.NAME, LocationHeader::parse)),
            Map.entry(ReferrerHeader.class, Map.entry(ReferrerHeader.NAME, ReferrerHeader::parse)),
            Map.entry(SetCookieHeader.class, Map.entry(SetCookieHeader.NAME, SetCookieHeader::parse)),
            Map.entry(WwwAuthenticateHeader.class, Map.entry(WwwAuthenticateHeader.NAME,
                    WwwAuthenticateHeader::new)));

    /** The formats of HTTP dates: RFC 1123, the cookie variant, RFC 850 and asctime. */
    private static final String[] DATE_FORMATS = {
        "EEE, dd MMM yyyy HH:mm:ss zzz", "EEE, dd-MMM-yyyy HH:mm:ss zzz", "EEEE, dd-MMM-yy HH:mm:ss zzz",
        "EEE MMM d HH:mm:ss yyyy" };

    private HeaderUtil() {
    }

    /**
     * Returns the name of a typed header.
     *
     * @param type the class of the typed header
     * @return the header name
     * @throws IllegalArgumentException if the class is not a known typed header
     */
    public static String nameOf(final Class<? extends Header> type) {
        return typed(type).getKey();
    }

    /**
     * Parses the raw values of a header into the typed header.
     *
     * @param type the class of the typed header
     * @param values the raw values
     * @param <H> the type of the typed header
     * @return the typed header
     * @throws MalformedHeaderException if the values cannot be parsed
     */
    public static <H extends Header> H parse(final Class<H> type, final List<String> values)
            throws MalformedHeaderException {
        return type.cast(typed(type).getValue().parse(values));
    }

    private static Map.Entry<String, Parser> typed(final Class<?> type) {
        final Map.Entry<String, Parser> entry = TYPED_HEADERS.get(type);
        if (entry == null) {
            throw new IllegalArgumentException("Not a typed header: " + type.getName());
        }
        return entry;
    }

    /**
     * Parses an HTTP date.
     *
     * @param date the date, in one of the HTTP date formats
     * @return the date, or null if it cannot be parsed
     */
    public static Date parseDate(final String date) {
        if (date == null) {
            return null;
        }
        for (final String format : DATE_FORMATS) {
            try {
                return dateFormat(format).parse(unquote(date.trim()));
            } catch (ParseException e) {
                // try the next format
            }
        }
        return null;
    }

    /**
     * Formats a date as an RFC 1123 HTTP date in GMT.
     *
     * @param date the date
     * @return the formatted date
     */
    public static String formatDate(final Date date) {
        return dateFormat(DATE_FORMATS[0]).format(date);
    }

    private static SimpleDateFormat dateFormat(final String format) {
        final SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.ENGLISH);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return dateFormat;
    }

    /**
     * Splits a header value on a separator, outside of quoted strings; the parts are trimmed, empty ones dropped.
     *
     * @param value the value
     * @param separator the separator
     * @return the parts
     */
    public static List<String> split(final String value, final char separator) {
        final List<String> parts = new ArrayList<>();
        final StringBuilder part = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            if (quoted && c == '\\' && i + 1 < value.length()) {
                part.append(c).append(value.charAt(++i));
            } else if (c == separator && !quoted) {
                addPart(parts, part);
            } else {
                quoted ^= c == '"';
                part.append(c);
            }
        }
        addPart(parts, part);
        return parts;
    }

    private static void addPart(final List<String> parts, final StringBuilder part) {
        final String trimmed = part.toString().trim();
        if (!trimmed.isEmpty()) {
            parts.add(trimmed);
        }
        part.setLength(0);
    }

    /**
     * Parses {@code name=value} parameters split on a separator; a parameter without a value maps to null.
     *
     * @param value the header value
     * @param separator the separator between parameters
     * @return the parameters, names in lower case, in their order
     */
    public static Map<String, String> parseParameters(final String value, final char separator) {
        final Map<String, String> parameters = new LinkedHashMap<>();
        for (final String parameter : split(value, separator)) {
            final int equals = parameter.indexOf('=');
            if (equals < 0) {
                parameters.put(parameter.toLowerCase(Locale.ROOT), null);
            } else {
                parameters.put(parameter.substring(0, equals).trim().toLowerCase(Locale.ROOT),
                        unquote(parameter.substring(equals + 1).trim()));
            }
        }
        return parameters;
    }

    /**
     * Removes the quotes around a quoted string, and its escapes.
     *
     * @param value the value, may be null
     * @return the unquoted value
     */
    public static String unquote(final String value) {
        if (value == null || value.length() < 2 || !value.startsWith("\"") || !value.endsWith("\"")) {
            return value;
        }
        return value.substring(1, value.length() - 1).replaceAll("\\\\(.)", "$1");
    }

    /**
     * Quotes a value as a quoted string.
     *
     * @param value the value
     * @return the quoted string
     */
    public static String quote(final String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
