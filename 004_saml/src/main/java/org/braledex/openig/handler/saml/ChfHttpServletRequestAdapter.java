package org.braledex.openig.handler.saml;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.braledex.http.protocol.Form;
import org.braledex.http.protocol.Request;
import org.braledex.http.routing.UriRouterContext;
import org.braledex.services.context.Context;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adapts a CHF request into a servlet request, for the SAML library.
 *
 * This adapter supports only a part of the HttpServletRequest, just enough to process SAML requests and responses:
 * the parameters (of the query, then of the form body), the method and the URL. Any other call throws an
 * {@link UnsupportedOperationException}.
 */
public class ChfHttpServletRequestAdapter extends HttpServletRequestWrapper {

    private static final Logger logger = LoggerFactory.getLogger(ChfHttpServletRequestAdapter.class);

    private final Context context;
    private final Request request;
    private final Form form;
    private final boolean useOriginalUri;

    ChfHttpServletRequestAdapter(final Context context, final Request request, final Form form,
                                 final boolean useOriginalUri) {
        super((HttpServletRequest) Proxy.newProxyInstance(
                HttpServletRequest.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class},
                (proxy, method, args) -> {
                    logger.warn("Unsupported call: {}()", method.getName());
                    throw new UnsupportedOperationException(method.getName());
                }));
        this.context = context;
        this.request = request;
        this.form = form;
        this.useOriginalUri = useOriginalUri;
    }

    /**
     * Returns the URI of the request: the original URI when {@code useOriginalUri} is set, else the current one.
     *
     * @return the URI of the request
     */
    URI requestUri() {
        return useOriginalUri ? context.asContext(UriRouterContext.class).getOriginalUri() : request.getUri().asURI();
    }

    @Override
    public String getParameter(final String name) {
        final String value = request.getQueryParams().getFirst(name);
        return value != null ? value : form.getFirst(name);
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        final Map<String, String[]> parameters = new LinkedHashMap<>();
        form.forEach((name, values) -> parameters.put(name, values.toArray(new String[0])));
        request.getQueryParams().forEach((name, values) -> parameters.put(name, values.toArray(new String[0])));
        return parameters;
    }

    @Override
    public String getMethod() {
        return request.getMethod();
    }

    @Override
    public StringBuffer getRequestURL() {
        final String uri = requestUri().toASCIIString();
        final int end = uri.indexOf('?');
        return new StringBuffer(end < 0 ? uri : uri.substring(0, end));
    }
}
