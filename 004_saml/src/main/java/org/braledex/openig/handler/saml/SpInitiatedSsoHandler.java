/*
 * Starts SP-initiated SAML SSO by having SPSSOFederate build and send an authentication request
 * for the resolved SP metaAlias and IdP entity ID. The constructor fixes the entity-ID lookups:
 * configured values win, otherwise request parameters are read, and the IdP falls back to the
 * metadata default. After the library writes into the response adapter, the handler returns the
 * adapter's embedded response. Its entity is refreshed from the written content unless a Location
 * header marks a redirect.
 */
package org.braledex.openig.handler.saml;

import com.sun.identity.saml2.common.SAML2Exception;
import com.sun.identity.saml2.common.SAML2Utils;
import com.sun.identity.saml2.meta.SAML2MetaException;
import com.sun.identity.saml2.profile.SPSSOFederate;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.braledex.http.protocol.Response;
import org.braledex.http.session.Session;
import org.braledex.util.LambdaExceptionUtils;
import org.braledex.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class SpInitiatedSsoHandler extends AbstractServletHandler {

    private static final Logger logger = LoggerFactory.getLogger(SpInitiatedSsoHandler.class);

    private final Function<HttpServletRequest, String> spEntityIdFunction;
    private final org.braledex.util.Function<HttpServletRequest, Optional<String>, SAML2MetaException>
            idpEntityIdFunction;
    private final SamlConfig samlConfig;

    SpInitiatedSsoHandler(final SamlConfig samlConfig) {
        super(samlConfig.failureHandler, samlConfig.useOriginalUri);
        this.samlConfig = samlConfig;
        spEntityIdFunction = Strings.isNullOrEmpty(samlConfig.spEntityId)
                ? servletRequest -> servletRequest.getParameter("spEntityID")
                : unused -> samlConfig.spEntityId;
        // IdP lookup order is the configured ID, then the idpEntityID parameter, then the metadata
        // default; a metadata failure surfaces as a SAML2MetaException.
        idpEntityIdFunction = Strings.isNullOrEmpty(this.samlConfig.idpEntityId)
                ? servletRequest -> Optional.ofNullable(servletRequest.getParameter("idpEntityID"))
                        .or(LambdaExceptionUtils.rethrowSupplier(() -> SamlSupport.defaultIdpEntityId(this.samlConfig.manager)))
                : servletRequest -> Optional.of(this.samlConfig.idpEntityId);
    }

    @Override
    Response handleSamlRequest(Session session,
                               ChfHttpServletRequestAdapter servletRequest,
                               ChfHttpServletResponseAdapter servletResponse) throws Exception {
        serviceSpInitiatedSso(servletRequest, servletResponse);

        // A redirect carries its target in the header alone. Any other result, such as a
        // POST-binding page, must have the written content copied into the embedded response's
        // entity.
        if (!servletResponse.embeddedResponse().getHeaders().containsKey("Location")) {
            servletResponse.updateResponseEntity();
        }

        return servletResponse.embeddedResponse();
    }

    private void serviceSpInitiatedSso(final HttpServletRequest servletRequest,
                                       final HttpServletResponse servletResponse) throws SAML2Exception {
        // The metaAlias parameter wins; otherwise it is looked up from the SP entity ID taken from
        // configuration or the spEntityID parameter.
        Optional<String> spMetaAlias = SamlSupport.optionalStringOrSupplier(servletRequest.getParameter("metaAlias"),
                LambdaExceptionUtils.rethrowSupplier(() -> SamlSupport.spMetaAlias(spEntityIdFunction.apply(servletRequest), samlConfig.manager)));

        Optional<String> idpEntityID = idpEntityIdFunction.apply(servletRequest);

        logger.debug("serviceSpInitiatedSso spMetaAlias:{}, idpEntityID: {}", spMetaAlias, idpEntityID);

        if (spMetaAlias.isEmpty() || idpEntityID.isEmpty()) {
            throw new SAML2Exception("No metadata for SP or IDP");
        }

        // Every request parameter is passed on to the library.
        Map<String, List<String>> paramsMap = SAML2Utils.getParamsMap(servletRequest);

        // Get binding, defaulting to HTTP-POST
        paramsMap.computeIfAbsent("binding",
                k -> Collections.singletonList("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST"));

        SPSSOFederate.initiateAuthnRequest(servletRequest, servletResponse,
                spMetaAlias.get(), idpEntityID.get(), paramsMap, null);
    }
}
