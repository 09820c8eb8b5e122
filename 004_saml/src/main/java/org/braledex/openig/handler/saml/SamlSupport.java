/*
 * Static helpers shared by the SAML handlers. They build no-store redirects, check and clear the
 * session entries named in SamlConfig, and extract a response from a servlet response adapter.
 * They also pick a default IdP entity or SP meta alias from SAML2 metadata in the root realm. The
 * class holds no state besides its logger and cannot be instantiated.
 */
package org.braledex.openig.handler.saml;

import static org.braledex.openig.http.protocol.ResponseUtils.newRedirect;
import static org.braledex.util.Strings.isNullOrEmpty;

import com.sun.identity.saml2.jaxb.entityconfig.BaseConfigType;
import com.sun.identity.saml2.jaxb.entityconfig.SPSSOConfigElement;
import com.sun.identity.saml2.meta.SAML2MetaException;
import com.sun.identity.saml2.meta.SAML2MetaManager;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import org.braledex.http.header.GenericHeader;
import org.braledex.http.protocol.Header;
import org.braledex.http.protocol.Response;
import org.braledex.http.session.Session;
import org.braledex.util.annotations.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class SamlSupport {

    private static final Logger logger = LoggerFactory.getLogger(SamlSupport.class);
    static final String NO_ENTITY_FOUND_ERROR_MSG = "No metadata for SP or IDP";
    static final String DEFAULT_REALM = "/";
    /**
     * Added by sendRedirect to each redirect it builds, telling caches not to store the response.
     */
    static final Header CACHE_CONTROL_NO_STORE = new GenericHeader("Cache-Control", "no-store");

    private SamlSupport() {
    }

    @VisibleForTesting
    static Response sendRedirect(String redirectUri) {
        return newRedirect(redirectUri).putHeaders(CACHE_CONTROL_NO_STORE);
    }

    static boolean ssoSessionValid(Session session, String subjectMapping) {
        // the SSO session is considered valid when the session holds an entry under the subject mapping name
        return session.containsKey(subjectMapping);
    }

    static boolean isCollectionNullOrEmpty(Collection<String> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * Removes the entries whose names come from samlConfig: subject, session index, authn context
     * and every key of attributeMapping. The config must therefore name the same keys that were
     * set in the session.
     */
    static void cleanSession(Session session, SamlConfig samlConfig) {
        logger.trace("End of SLO - cleaning up the session");
        session.remove(samlConfig.subjectMapping);
        session.remove(samlConfig.sessionIndexMapping);
        session.remove(samlConfig.authnContext);
        samlConfig.attributeMapping.keySet().forEach(session::remove);
    }

    static Response embeddedResponse(ChfHttpServletResponseAdapter servletResponse) {
        // updateResponseEntity runs before embeddedResponse is read, so the returned response
        // reflects the adapter's entity.
        servletResponse.updateResponseEntity();
        return servletResponse.embeddedResponse();
    }

    /**
     * Returns empty when realm "/" has no remote IdP entities. With several, e.g. [a, b], it
     * returns a and logs a warning with the count.
     */
    static Optional<String> defaultIdpEntityId(SAML2MetaManager manager) throws SAML2MetaException {
        List<String> idpEntities = manager.getAllRemoteIdentityProviderEntities(DEFAULT_REALM);
        if (isCollectionNullOrEmpty(idpEntities)) {
            return Optional.empty();
        }
        String idpEntity = idpEntities.get(0);
        if (idpEntities.size() > 1) {
            logger.warn("Found {} IDP entities, using first one found '{}'", idpEntities.size(), idpEntity);
        }
        return Optional.of(idpEntity);
    }

    /**
     * With an spEntityId, the result is that SP's meta alias, or empty when realm "/" has no SP
     * config for it. Without one, the result is the first hosted SP meta alias, with a warning
     * when there are more.
     */
    static Optional<String> spMetaAlias(String spEntityId, SAML2MetaManager manager) throws SAML2MetaException {
        if (!isNullOrEmpty(spEntityId)) {
            SPSSOConfigElement spConfig = manager.getSPSSOConfig(DEFAULT_REALM, spEntityId);
            if (spConfig != null) {
                return Optional.of(((BaseConfigType) spConfig.getValue()).getMetaAlias());
            } else {
                return Optional.empty();
            }
        } else {
            List<String> spMetaAliases = manager.getAllHostedServiceProviderMetaAliases(DEFAULT_REALM);
            if (isCollectionNullOrEmpty(spMetaAliases)) {
                return Optional.empty();
            }
            String alias = spMetaAliases.get(0);
            if (spMetaAliases.size() > 1) {
                logger.warn("Found {} SP aliases, using first one found '{}'", spMetaAliases.size(), alias);
            }
            return Optional.of(alias);
        }
    }

    /**
     * The supplier runs only when value is null or empty; e.g. ("x", s) gives Optional.of("x")
     * without calling s, while ("", s) returns s.get().
     */
    static Optional<String> optionalStringOrSupplier(String value, Supplier<Optional<String>> supplier) {
        return isNullOrEmpty(value) ? supplier.get() : Optional.of(value);
    }

    /**
     * Same rule without Optional: the supplier's result is returned as is, even if it is null.
     */
    static String stringOrSupplier(String value, Supplier<String> supplier) {
        return isNullOrEmpty(value) ? supplier.get() : value;
    }
}
