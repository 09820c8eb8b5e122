// Stand-in for the outside HTTP library: a URI whose parts can be changed in place.
package org.braledex.http;

import java.net.URI;
import java.net.URISyntaxException;

import org.braledex.http.util.Uris;

/** A URI whose parts can be changed in place; each change checks that the result is still a valid URI. */
public final class MutableUri {

    private URI uri;

    /**
     * Creates a mutable URI from a URI.
     *
     * @param uri the URI
     */
    public MutableUri(final URI uri) {
        this.uri = uri;
    }

    /**
     * Parses a mutable URI.
     *
     * @param uri the URI as a string
     * @throws URISyntaxException if the string is not a URI
     */
    public MutableUri(final String uri) throws URISyntaxException {
        this(new URI(uri));
    }

    /**
     * Returns the URI as it is now.
     *
     * @return the URI
     */
    public URI asURI() {
        return uri;
    }

    /**
     * Returns the scheme.
     *
     * @return the scheme, may be null
     */
    public String getScheme() {
        return uri.getScheme();
    }

    /**
     * Returns the host.
     *
     * @return the host, may be null
     */
    public String getHost() {
        return uri.getHost();
    }

    /**
     * Returns the port.
     *
     * @return the port, or -1 if the URI has none
     */
    public int getPort() {
        return uri.getPort();
    }

    /**
     * Returns the decoded path.
     *
     * @return the path, may be null
     */
    public String getPath() {
        return uri.getPath();
    }

    /**
     * Changes the path, given decoded; each of its elements is encoded.
     *
     * @param path the new decoded path
     * @throws URISyntaxException if the result is not a URI
     */
    public void setPath(final String path) throws URISyntaxException {
        setRawPath(Uris.urlEncodePath(path));
    }

    /**
     * Returns the encoded path.
     *
     * @return the raw path, may be null
     */
    public String getRawPath() {
        return uri.getRawPath();
    }

    /**
     * Changes the path, given encoded.
     *
     * @param rawPath the new raw path
     * @throws URISyntaxException if the result is not a URI
     */
    public void setRawPath(final String rawPath) throws URISyntaxException {
        set(uri.getScheme(), uri.getRawUserInfo(), uri.getHost(), uri.getPort(), rawPath, uri.getRawQuery());
    }

    /**
     * Returns the encoded query.
     *
     * @return the raw query, may be null
     */
    public String getRawQuery() {
        return uri.getRawQuery();
    }

    /**
     * Changes the query, given encoded.
     *
     * @param rawQuery the new raw query, null for none
     * @throws URISyntaxException if the result is not a URI
     */
    public void setRawQuery(final String rawQuery) throws URISyntaxException {
        set(uri.getScheme(), uri.getRawUserInfo(), uri.getHost(), uri.getPort(), uri.getRawPath(), rawQuery);
    }

    /**
     * Moves this URI onto the scheme, host and port of the base URI; path and query stay.
     *
     * @param base the base URI
     * @throws URISyntaxException if the result is not a URI
     */
    public void rebase(final URI base) throws URISyntaxException {
        uri = Uris.rebase(uri, base);
    }

    private void set(final String scheme, final String rawUserInfo, final String host, final int port,
            final String rawPath, final String rawQuery) throws URISyntaxException {
        uri = Uris.create(scheme, rawUserInfo, host, port, rawPath, rawQuery, uri.getRawFragment());
    }

    /**
     * Returns the URI in US-ASCII form.
     *
     * @return the encoded URI
     */
    public String toASCIIString() {
        return uri.toASCIIString();
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof MutableUri && uri.equals(((MutableUri) o).uri);
    }

    @Override
    public int hashCode() {
        return uri.hashCode();
    }

    @Override
    public String toString() {
        return uri.toString();
    }
}
