/*
 * Handles the identity provider's response after authentication.
 * SPACSUtils.processResponseForFedlet checks the response and returns a map of its parts. Those
 * parts are copied into the session in four steps: configured attributes, the subject name ID, the
 * session index, and the joined authentication context class references. The user is then
 * redirected to the RelayState, or to the configured redirect URI when there is none. If any step
 * throws, AbstractServletHandler decides the response from what the library wrote.
 */
package org.braledex.openig.handler.saml;

import com.sun.identity.saml2.assertion.Assertion;
import com.sun.identity.saml2.assertion.AuthnStatement;
import com.sun.identity.saml2.assertion.Subject;
import com.sun.identity.saml2.profile.SPACSUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.braledex.http.protocol.Response;
import org.braledex.http.session.Session;
import org.braledex.util.Strings;
import org.braledex.util.annotations.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the response from the identity provider after a successful authentication.
 */
final class AssertionConsumerHandler extends AbstractServletHandler {

    private static final Logger logger = LoggerFactory.getLogger(AssertionConsumerHandler.class);

    private final SamlConfig samlConfig;

    AssertionConsumerHandler(SamlConfig samlConfig) {
        super(samlConfig.failureHandler, samlConfig.useOriginalUri);
        this.samlConfig = samlConfig;
    }

    @Override
    Response handleSamlRequest(Session session,
                               ChfHttpServletRequestAdapter servletRequestAdapter,
                               ChfHttpServletResponseAdapter servletResponseAdapter)
            throws Exception {

        // The returned map supplies the "attributeMap", "Subject", "SessionIndex", "Assertion" and
        // "RelayState" entries used below. The writer lets the library write error output into the
        // response adapter's body.
        Map<?, ?> assertion = SPACSUtils.processResponseForFedlet(servletRequestAdapter,
                                                                  servletResponseAdapter,
                                                                  servletResponseAdapter.getWriter());

        addAttributesToSession(session, assertion);

        String relayURI = (String) assertion.get("RelayState");
        // A null or empty RelayState falls back to the configured redirect URI.
        String uri = Strings.isNullOrEmpty(relayURI) ? samlConfig.redirectUri : relayURI;
        return SamlSupport.sendRedirect(uri);
    }

    @SuppressWarnings("unchecked")
    private void addAttributesToSession(Session session, Map<?, ?> assertion) {
        processAttributeMapping(session, assertion);
        processSubjectMapping(session, assertion);
        processSessionIndexMapping(session, assertion);
        processAuthnContext(session, assertion);
    }

    @VisibleForTesting
    void processAttributeMapping(Session session, Map<?, ?> assertion) {
        // Maps each assertion attribute name to its set of values.
        Map<String, Set<String>> attributeStatement = (Map<String, Set<String>>) assertion.get("attributeMap");
        if (attributeStatement == null || attributeStatement.isEmpty()) {
            // The warning is logged only when a mapping was configured, since the missing
            // attributes then matter.
            if (!samlConfig.attributeMapping.isEmpty()) {
                logger.warn("No attributes were present in the Assertion but there was an attribute " + "mapping: "
                                    + "{}, " + " this may be due to a misconfiguration at the IDP.",
                            samlConfig.attributeMapping);
            }
            return;
        }

        // The mapping goes from session key to assertion attribute name; for example, {"name":
        // "cn"} with cn={"x"} stores the list ["x"] under "name".
        for (Map.Entry<String, String> entry : samlConfig.attributeMapping.entrySet()) {
            String key = entry.getKey();
            Set<String> values = attributeStatement.get(entry.getValue());
            if (SamlSupport.isCollectionNullOrEmpty(values)) {
                logger.warn("Assertion attribute not found for mapping key: {}, "
                                    + "this attribute will not be available in the session", key);
            } else {
                // The values are copied into a new ArrayList, so the session holds a list rather
                // than the assertion's set.
                session.put(key, new ArrayList<>(values));
            }
        }
    }

    @VisibleForTesting
    void processSubjectMapping(Session session, Map<?, ?> assertion) {
        // Reads the NameID value from the assertion's Subject and stores it under the configured
        // session key.
        String subjectValue = ((Subject) assertion.get("Subject")).getNameID().getValue();
        session.put(samlConfig.subjectMapping, subjectValue);
        logger.debug("Adding subject to session: {} = {}", samlConfig.subjectMapping, subjectValue);
    }

    @VisibleForTesting
    void processSessionIndexMapping(Session session, Map<?, ?> assertion) {
        String sessionIndexValue = (String) assertion.get("SessionIndex");
        // The value is stored even when the assertion had no session index.
        session.put(samlConfig.sessionIndexMapping, sessionIndexValue);
        logger.debug("Adding session index to session: {} = {}", samlConfig.sessionIndexMapping, sessionIndexValue);
    }

    @VisibleForTesting
    void processAuthnContext(Session session, Map<?, ?> assertion) {
        List<AuthnStatement> authnStatements = ((Assertion) assertion.get("Assertion")).getAuthnStatements();
        // join multiple values into one string
        String authnContextValues = authnStatements.stream()
                .map(stmt -> stmt.getAuthnContext().getAuthnContextClassRef())
                .filter(str -> !Strings.isNullOrEmpty(str))
                .collect(Collectors.joining(samlConfig.authnContextDelimiter));
        // When no statement has a class ref, nothing is stored and the session key keeps any
        // earlier value.
        if (!authnContextValues.isEmpty()) {
            session.put(samlConfig.authnContext, authnContextValues);
            logger.debug("Adding authentication contexts to session: {} = {}", samlConfig.authnContext,
                    authnContextValues);
        }
    }
}
