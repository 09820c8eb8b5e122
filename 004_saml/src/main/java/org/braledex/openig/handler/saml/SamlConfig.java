/*
 * Immutable SAML settings shared by the endpoint filter and the handlers, created only through the
 * nested Builder. The Builder starts from a required attribute mapping and a non-blank redirect
 * URI. It defaults the logout test to a promise of false. Setters for required values reject null
 * at once. build copies everything into the final fields, where a required value that was never
 * set fails with NullPointerException. Logout URI, entity IDs and the redirection marker may stay
 * null. requestUri picks between the routed URI and the original one.
 */
package org.braledex.openig.handler.saml;

import static java.util.Objects.requireNonNull;

import com.sun.identity.saml2.meta.SAML2MetaException;
import com.sun.identity.saml2.meta.SAML2MetaManager;

import java.net.URI;
import java.util.Collections;
import java.util.Map;
import java.util.function.Function;

import org.braledex.http.Handler;
import org.braledex.http.routing.UriRouterContext;
import org.braledex.openig.el.Bindings;
import org.braledex.openig.el.Expression;
import org.braledex.services.context.Context;
import org.braledex.util.Reject;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;

public final class SamlConfig {

    /**
     * An unmodifiable view of the caller's map: later changes to the map passed in remain visible,
     * but nothing can be changed through this field.
     */
    final Map<String, String> attributeMapping;
    final String subjectMapping;
    final String authnContextDelimiter;
    final String authnContext;
    final String sessionIndexMapping;
    final String redirectUri;
    final String logoutUri;
    final String assertionConsumerEndpoint;
    final String spInitiatedSsoEndpoint;
    final String singleLogoutEndpoint;
    final String singleLogoutEndpointSoap;
    final String spInitiatedSloEndpoint;
    final boolean useOriginalUri;
    final String redirectionMarker;
    /**
     * Evaluated once per request by SamlEndpointsFilter; a true result sends the request into
     * logout processing instead of endpoint routing.
     */
    final Function<Bindings, Promise<Boolean, NeverThrowsException>> logoutExpressionFunction;
    final Function<ChfHttpServletRequestAdapter, String> sloRelayStateFunction;
    final String spEntityId;
    final String idpEntityId;

    /**
     * Shared with the handlers, which receive it through their superclass constructor.
     */
    final Handler failureHandler;

    /**
     * Each SamlConfig owns a fresh metadata manager.
     */
    final SAML2MetaManager manager;

    private SamlConfig(Builder builder) throws SAML2MetaException {
        attributeMapping = Collections.unmodifiableMap(requireNonNull(builder.attributeMapping));
        subjectMapping = requireNonNull(builder.subjectMapping);
        authnContextDelimiter = requireNonNull(builder.authnContextDelimiter);
        authnContext = requireNonNull(builder.authnContext);
        sessionIndexMapping = requireNonNull(builder.sessionIndexMapping);
        redirectUri = requireNonNull(builder.redirectUri);
        assertionConsumerEndpoint = requireNonNull(builder.assertionConsumerEndpoint);
        spInitiatedSsoEndpoint = requireNonNull(builder.spInitiatedSsoEndpoint);
        singleLogoutEndpoint = requireNonNull(builder.singleLogoutEndpoint);
        singleLogoutEndpointSoap = requireNonNull(builder.singleLogoutEndpointSoap);
        spInitiatedSloEndpoint = requireNonNull(builder.spInitiatedSloEndpoint);
        // The primitive is boxed for requireNonNull, so this check can never fail.
        useOriginalUri = requireNonNull(builder.useOriginalUri);
        // Not checked, so it may be null.
        redirectionMarker = builder.redirectionMarker;
        logoutExpressionFunction = requireNonNull(builder.logoutExpressionFunction);
        sloRelayStateFunction = requireNonNull(builder.sloRelayStateFunction);
        failureHandler = requireNonNull(builder.failureHandler);

        // Optional attributes
        this.logoutUri = builder.logoutUri;
        this.spEntityId = builder.spEntityId;
        this.idpEntityId = builder.idpEntityId;
        // SAML2MetaManager construction may throw SAML2MetaException, which is why the constructor
        // and build declare it.
        manager = new SAML2MetaManager();
    }

    /**
     * Returns the original request URI from the context when {@code useOriginalUri} is set, otherwise the given URI.
     *
     * @param context current context
     * @param requestUri current uri before its processing
     * @return the extracted URI from the context
     */
    public URI requestUri(final Context context, final URI requestUri) {
        // Example: with useOriginalUri true, a request routed from "/app/saml/acs" to a shorter
        // path still yields "/app/saml/acs", which is the URI endpoint matching then sees.
        return useOriginalUri ? context.asContext(UriRouterContext.class).getOriginalUri() : requestUri;
    }

    static final class Builder {

        private final Map<String, String> attributeMapping;
        private final String redirectUri;

        private String subjectMapping;
        private String authnContextDelimiter;
        private String authnContext;
        private String sessionIndexMapping;
        private String logoutUri;
        private String assertionConsumerEndpoint;
        private String spInitiatedSsoEndpoint;
        private String singleLogoutEndpoint;
        private String singleLogoutEndpointSoap;
        private String spInitiatedSloEndpoint;
        private boolean useOriginalUri;
        private String redirectionMarker;
        private Function<Bindings, Promise<Boolean, NeverThrowsException>> logoutExpressionFunction;
        private Function<ChfHttpServletRequestAdapter, String> sloRelayStateFunction;
        private String spEntityId;
        private String idpEntityId;

        private Handler failureHandler;

        /**
         * The attribute map must be non-null and the redirect URI non-blank; either check fails
         * here, before any other setter runs.
         */
        Builder(Map<String, String> attributeMapping, String redirectUri) {
            this.attributeMapping = requireNonNull(attributeMapping);
            this.redirectUri = Reject.checkNotBlank(redirectUri);
            // Default logout test: unless logoutExpression is called, the filter never enters
            // logout processing.
            logoutExpressionFunction = binding -> Promises.newResultPromise(false);

        }

        Builder authnContextDelimiter(String authnContextDelimiter) {
            this.authnContextDelimiter = requireNonNull(authnContextDelimiter);
            return this;
        }

        Builder authnContext(String authnContext) {
            this.authnContext = requireNonNull(authnContext);
            return this;
        }

        /**
         * Null is accepted; a null or empty logout URI disables redirects to it, both in the
         * filter and in the IdP-initiated logout handling.
         */
        Builder logoutUri(String logoutUri) {
            this.logoutUri = logoutUri;
            return this;
        }

        Builder subjectMapping(String subjectMapping) {
            this.subjectMapping = requireNonNull(subjectMapping);
            return this;
        }

        Builder sessionIndexMapping(String sessionIndexMapping) {
            this.sessionIndexMapping = requireNonNull(sessionIndexMapping);
            return this;
        }

        Builder assertionConsumerEndpoint(String assertionConsumerEndpoint) {
            this.assertionConsumerEndpoint = requireNonNull(assertionConsumerEndpoint);
            return this;
        }

        Builder spInitiatedSsoEndpoint(String spInitiatedSsoEndpoint) {
            this.spInitiatedSsoEndpoint = requireNonNull(spInitiatedSsoEndpoint);
            return this;
        }

        Builder singleLogoutEndpoint(String singleLogoutEndpoint) {
            this.singleLogoutEndpoint = requireNonNull(singleLogoutEndpoint);
            return this;
        }

        Builder singleLogoutEndpointSoap(String singleLogoutEndpointSoap) {
            this.singleLogoutEndpointSoap = requireNonNull(singleLogoutEndpointSoap);
            return this;
        }

        Builder spInitiatedSloEndpoint(String spInitiatedSloEndpoint) {
            this.spInitiatedSloEndpoint = requireNonNull(spInitiatedSloEndpoint);
            return this;
        }

        Builder useOriginalUri(boolean useOriginalUri) {
            this.useOriginalUri = useOriginalUri;
            return this;
        }

        Builder redirectionMarker(String marker) {
            this.redirectionMarker = marker;
            return this;
        }

        Builder logoutExpression(Expression<Boolean> logoutExpression) {
            // A null expression is rejected now. Otherwise the function runs the expression's
            // evalAsync against each request's bindings.
            this.logoutExpressionFunction = requireNonNull(logoutExpression)::evalAsync;
            return this;
        }

        Builder sloRelayStateFunction(Function<ChfHttpServletRequestAdapter, String> sloRelayStateFunction) {
            this.sloRelayStateFunction = requireNonNull(sloRelayStateFunction);
            return this;
        }

        /**
         * Optional, so null is accepted here and also in idpEntityId below.
         */
        Builder spEntityId(String spEntityId) {
            this.spEntityId = spEntityId;
            return this;
        }

        Builder idpEntityId(String idpEntityId) {
            this.idpEntityId = idpEntityId;
            return this;
        }

        Builder failureHandler(Handler failureHandler) {
            this.failureHandler = requireNonNull(failureHandler);
            return this;
        }

        /**
         * Each call creates a new SamlConfig with its own metadata manager; all required setters
         * must have been called first.
         */
        SamlConfig build() throws SAML2MetaException {
            return new SamlConfig(this);
        }

    }
}
