package org.braledex.openig.filter;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.braledex.http.protocol.Form;
import org.braledex.http.util.Uris;
import org.braledex.services.context.AbstractContext;
import org.braledex.services.context.Context;
import org.braledex.util.annotations.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides a mechanism for the IG authorization filters to change/manipulate the URI to which they
 * will redirect so that IG can include extra query parameters in the redirect URI.
 */
public class AuthRedirectContext extends AbstractContext {

    private static final Logger logger = LoggerFactory.getLogger(AuthRedirectContext.class);

    public static final String NAME = "AuthRedirectContext";

    private final Map<String, String> queryParameters = new HashMap<>();

    /**
     * Set by notifyImpendingIgRedirectAndUpdateUri and never reset, so once notified this context
     * reports true for the rest of its life.
     */
    private boolean impendingIgRedirect = false;

    /**
     * Create a context with the given parent.
     *
     * @param parent The parent context.
     */
    public AuthRedirectContext(Context parent) {
        super(parent, NAME);
    }

    /**
     * True if this context has been notified of an impending redirect from IG to the client.
     *
     * @return true if this context has been notified of an impending redirect from IG to the client.
     */
    public boolean isImpendingIgRedirectNotified() {
        return impendingIgRedirect;
    }

    /**
     * Notifies this context that an redirect from IG to the client is due to occur, and returns the supplied
     * redirect URI with the registered query parameters applied.
     * <p>
     * Note: calls to the various addXxx() methods <b>must</b> be made before this method is invoked since the
     * URI returned by this method will not be updated to reflect any future calls to those methods.
     *
     * @param redirectUri The URI that IG will redirect to.
     * @return the updated redirect URI, or the supplied one if it is {@code null} or there is nothing to add
     */
    public URI notifyImpendingIgRedirectAndUpdateUri(URI redirectUri) {
        // The flag is set before any check, so a null URI or an empty parameter map still counts
        // as a notified redirect.
        this.impendingIgRedirect = true;

        URI updatedRedirectUri = redirectUri;

        // A null URI, or no registered parameters, returns the argument itself rather than a
        // rebuilt URI.
        if (updatedRedirectUri != null && !queryParameters.isEmpty()) {
            updatedRedirectUri = applyQueryParameters(redirectUri);
        }
        return updatedRedirectUri;
    }

    /**
     * Adds the name and value of a query parameter to be added to the URI that IG redirects to.
     * An existing query parameter of the same name in that URI is overwritten.
     *
     * @param name  the name of the query parameter
     * @param value the value of the query parameter
     */
    public void addQueryParameter(String name, String value) {
        // A later call with the same name replaces the earlier value. It only reaches a URI if
        // made before the redirect is notified.
        queryParameters.put(name, value);
    }

    @VisibleForTesting
    Map<String, String> getQueryParameters() {
        // Returns the live map, so changes through it affect later redirects.
        return queryParameters;
    }

    private URI applyQueryParameters(URI originalUri) {
        Form query = new Form();
        // A URI without a query starts from an empty form, so only the registered parameters end
        // up in it.
        if (originalUri.getRawQuery() != null) {
            query.fromQueryString(originalUri.getRawQuery());
        }
        queryParameters.forEach((name, value) -> {
            if (query.containsKey(name)) {
                logger.debug("URI query '{}' contained a parameter named '{}', it will be overwritten",
                             originalUri.getRawQuery(), name);
            }
            // putSingle drops every existing value of that name. For example, "?a=1&a=2" with a
            // registered a=3 becomes "?a=3".
            query.putSingle(name, value);
        });
        return Uris.withQuery(originalUri, query);
    }

}
