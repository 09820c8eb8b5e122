package org.braledex.openig.tools.am;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;

import org.braledex.http.MutableUri;
import org.braledex.http.util.Paths;
import org.braledex.http.util.Uris;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All services contain a {@link #json()} path, which allows to compute every URI allowing to reach an
 * OpenAM/AM server.
 */
public class UriService {
    private static final Logger logger = LoggerFactory.getLogger(UriService.class);
    private final RealmNormalizer normalizer;
    private final Realm realm;
    private final URI baseUri;

    private static URI trailingSlash(URI uri) {
        if (!uri.getRawPath().endsWith("/")) {
            MutableUri mutable = new MutableUri(uri);
            try {
                mutable.setRawPath(Paths.addTrailingSlash(mutable.getRawPath()));
            } catch (URISyntaxException e) {
                // On failure the path is left untouched and the URI is still returned, so
                // construction does not fail.
                logger.warn("Unable to modify the raw path '{}'", mutable.getRawPath());
            }
            return mutable.asURI();
        }
        return uri;
    }

    /**
     * Create an URI builder.
     *
     * @param normalizer formatter for realm.
     * @param realm an realm e.g: {@code /a/b/c}.
     * @param baseUri the server's fully qualified URI.
     */
    public UriService(final RealmNormalizer normalizer, final Realm realm, final URI baseUri) {
        this.normalizer = Objects.requireNonNull(normalizer);
        this.realm = Objects.requireNonNull(realm);
        this.baseUri = trailingSlash(Objects.requireNonNull(baseUri));
    }

    /**
     * Return the server base URI.
     * @return the server base Uri
     */
    public URI getBaseUri() {
        return baseUri;
    }

    /**
     * Return the realm this UriService provides.
     * @return the realm this URI builder was create for
     */
    Realm getRealm() {
        return realm;
    }

    /**
     * Return the WebSocket endpoint.
     *
     * @param path the path relative to the base URI
     * @return the {@code URI} pointing to the AM server WebSocket endpoint
     */
    public URI websocketUri(String path) {
        // Only the exact, case-sensitive scheme "http" becomes "ws". Every other scheme, "https"
        // included, becomes "wss".
        String scheme = baseUri.getScheme().equals("http") ? "ws" : "wss";
        try {
            // The raw parts are joined as they are, so escapes already in the base URI are kept.
            return new URI(scheme + ":"
                           + (baseUri.getRawAuthority() != null ? "//" + baseUri.getRawAuthority() : "")
                           + baseUri.getRawPath() + Paths.removeLeadingSlash(path)
                           + (baseUri.getRawQuery() != null ? "?" + baseUri.getRawQuery() : "")
                           + (baseUri.getRawFragment() != null ? "#" + baseUri.getRawFragment() : ""));
        } catch (URISyntaxException e) {
            logger.warn("Error building websocket URI from {} with path {}", baseUri, path, e);
            // Logged, then rethrown as unchecked, so callers get no checked exception to handle.
            throw new IllegalStateException("Can't build websocket URI", e);
        }
    }

    /** Return the JSON pre-defined part, see {@link #json(String)} for GET/POST/UPDATE path usages. */
    public String json() {
        return build("json", "");
    }

    /** Return the JSON pre-defined part followed by the provided {@code endpoint}. */
    public String json(final String endpoint) {
        return build("json", endpoint);
    }

    /** Return the JSON pre-defined part, see {@link #json(String)} for GET/POST/UPDATE path usages. */
    public URI jsonUri() {
        // URI.create throws IllegalArgumentException if the built string is not a valid URI.
        return URI.create(json());
    }

    /** Return a URI using the {@code endpoint} value! */
    public URI jsonUri(final String endpoint) {
        return URI.create(json(endpoint));
    }

    /** The OAuth2 oauth2 pre-defined part followed by the provided {@code endpoint}. */
    public String oauth2(final String endpoint) {
        return build("oauth2", endpoint);
    }

    /** @see #json(String) */
    public URI oauth2Uri(final String endpoint) {
        return URI.create(oauth2(endpoint));
    }

    /** The UMA pre-defined part followed by the provided {@code endpoint}. */
    public String uma(final String endpoint) {
        return build("uma", endpoint);
    }

    /**
     * Return the STS default URI, not impacted by realm changes.
     *
     * @return an URI to be used for the STS default endpoint.
     */
    public String sts() {
        return sts("");
    }

    /**
     * Return one of the STS URIs, not impacted by realm changes.
     *
     * @param endpoint the endpoint to reach
     * @return an URI to be used for the STS endpoint.
     */
    public String sts(final String endpoint) {
        // STS paths are always legacy-formatted, whatever the normalizer chosen for the AM
        // version.
        return build("rest-sts", endpoint, true);
    }

    /** @see #json(String) */
    public URI stsUri(final String endpoint) {
        return URI.create(sts(endpoint));
    }

    /** @see #json(String) */
    public URI umaUri(final String endpoint) {
        return URI.create(uma(endpoint));
    }

    private String build(final String type, final String endpoint) {
        return build(type, endpoint, false);
    }

    private String build(final String type, final String endpoint, final boolean forceLegacy) {
        // <base>/<type><realm path>/<endpoint>, the realm path being legacy-formatted when forced
        return new StringBuilder(Paths.removeTrailingSlash(baseUri.toASCIIString())) // Use ToASCIIString to be sure
                                                                                     // there's no un-escaped char
                .append(Paths.addLeadingSlash(Uris.urlEncodePathElement(type)))
                .append(forceLegacy ? RealmNormalizer.LEGACY.normalize(realm)
                                    : normalizer.normalize(realm))
                .append(Paths.addLeadingSlash(endpoint))
                .toString();
    }
}
