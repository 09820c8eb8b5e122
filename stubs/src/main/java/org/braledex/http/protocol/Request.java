// Stand-in for the outside HTTP library: an HTTP request.
package org.braledex.http.protocol;

import java.net.URI;
import java.net.URISyntaxException;

import org.braledex.http.MutableUri;

/** An HTTP request: a method, a URI, headers and an entity. */
public final class Request extends Message<Request> {

    private String method;
    private MutableUri uri;

    /** Creates an empty request. */
    public Request() {
    }

    /**
     * Creates a copy of a request: its method, URI, version, headers and entity. The copy shares the entity's
     * bytes; a stream not read yet is shared too, so read the entity first to copy a streamed request.
     *
     * @param request the request to copy
     */
    public Request(final Request request) {
        this.method = request.method;
        this.uri = request.uri == null ? null : new MutableUri(request.uri.asURI());
        setVersion(request.getVersion());
        getHeaders().putAll(request.getHeaders());
        getEntity().copy(request.getEntity());
    }

    /**
     * Returns the method.
     *
     * @return the method, such as {@code "GET"}
     */
    public String getMethod() {
        return method;
    }

    /**
     * Sets the method.
     *
     * @param method the method
     * @return this request
     */
    public Request setMethod(final String method) {
        this.method = method;
        return this;
    }

    /**
     * Returns the URI, which can be changed in place.
     *
     * @return the URI, may be null
     */
    public MutableUri getUri() {
        return uri;
    }

    /**
     * Sets the URI.
     *
     * @param uri the URI
     * @return this request
     */
    public Request setUri(final URI uri) {
        this.uri = uri == null ? null : new MutableUri(uri);
        return this;
    }

    /**
     * Parses and sets the URI.
     *
     * @param uri the URI
     * @return this request
     * @throws URISyntaxException if the string is not a URI
     */
    public Request setUri(final String uri) throws URISyntaxException {
        return setUri(new URI(uri));
    }

    /**
     * Returns the query parameters of the URI, as a new form; see {@link Form#toRequestQuery(Request)} to change
     * them.
     *
     * @return the query parameters
     */
    public Form getQueryParams() {
        return new Form().fromRequestQuery(this);
    }

    /**
     * Returns the cookies the request carries.
     *
     * @return the cookies by name
     */
    public RequestCookies getCookies() {
        return new RequestCookies(this);
    }

    @Override
    public String toString() {
        return method + " " + uri;
    }
}
