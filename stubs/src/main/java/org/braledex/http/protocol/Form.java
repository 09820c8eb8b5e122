// Stand-in for the outside HTTP library: form fields or query parameters.
package org.braledex.http.protocol;

import java.net.URISyntaxException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.function.Function;

import org.braledex.http.util.MultiValueMap;
import org.braledex.http.util.Uris;

/** Form fields or query parameters: names, in their order, each with a list of values. */
public class Form extends MultiValueMap<String, String> {

    /** Creates an empty form. */
    public Form() {
        super(new LinkedHashMap<>());
    }

    /**
     * Adds the parameters of an encoded query string, such as {@code a=1&b=2}.
     *
     * @param query the encoded query string, may be null
     * @return this form
     */
    public Form fromQueryString(final String query) {
        return fromFormString(query);
    }

    /**
     * Adds the fields of a URL-encoded form string, such as {@code a=1&b=2}.
     *
     * @param form the encoded form string, may be null
     * @return this form
     */
    public Form fromFormString(final String form) {
        if (form != null) {
            for (final String parameter : form.split("&")) {
                if (!parameter.isEmpty()) {
                    final int equals = parameter.indexOf('=');
                    add(Uris.formDecodeParameterNameOrValue(equals < 0 ? parameter : parameter.substring(0, equals)),
                            equals < 0 ? "" : Uris.formDecodeParameterNameOrValue(parameter.substring(equals + 1)));
                }
            }
        }
        return this;
    }

    /**
     * Adds the query parameters of the request.
     *
     * @param request the request
     * @return this form
     */
    public Form fromRequestQuery(final Request request) {
        return fromQueryString(request.getUri().getRawQuery());
    }

    /**
     * Replaces the query of the request's URI with this form; an empty form removes the query.
     *
     * @param request the request
     */
    public void toRequestQuery(final Request request) {
        try {
            request.getUri().setRawQuery(isEmpty() ? null : toQueryString());
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Adds this form after the query of the request's URI.
     *
     * @param request the request
     */
    public void appendRequestQuery(final Request request) {
        final String query = request.getUri().getRawQuery();
        try {
            request.getUri().setRawQuery(query == null || query.isEmpty() ? toQueryString()
                    : isEmpty() ? query : query + "&" + toQueryString());
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Returns this form as an encoded query string, with percent escapes.
     *
     * @return the query string
     */
    public String toQueryString() {
        return join(Uris::urlEncodeQueryParameterNameOrValue);
    }

    /**
     * Returns this form as a URL-encoded form string.
     *
     * @return the form string
     */
    public String toFormString() {
        return join(Uris::formEncodeParameterNameOrValue);
    }

    private String join(final Function<String, String> encoder) {
        final StringJoiner joiner = new StringJoiner("&");
        for (final Map.Entry<String, List<String>> entry : entrySet()) {
            for (final String value : entry.getValue()) {
                joiner.add(encoder.apply(entry.getKey()) + "=" + encoder.apply(value));
            }
        }
        return joiner.toString();
    }
}
