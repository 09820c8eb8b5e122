// Stand-in for the SAML library: the choice of the single logout binding.
package com.sun.identity.saml2.profile;

import com.sun.identity.saml2.common.SAML2Exception;
import com.sun.identity.saml2.common.SAML2Utils;
import com.sun.identity.saml2.meta.SAML2MetaManager;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;

/**
 * Chooses the binding of single logout.
 */
public final class LogoutUtil {

    private LogoutUtil() {
    }

    /**
     * Returns the {@code binding} parameter of the request, else the binding of the remote entity's first single
     * logout service.
     *
     * @param request the request
     * @param metaAlias unused
     * @param hostEntityRole unused
     * @param remoteEntityID the identity provider
     * @return the binding, or {@code null} if the identity provider declares no single logout service
     * @throws SAML2Exception if the metadata cannot be read
     */
    public static String getSLOBindingInfo(final HttpServletRequest request, final String metaAlias,
                                           final String hostEntityRole, final String remoteEntityID)
            throws SAML2Exception {
        final String binding = request.getParameter("binding");
        if (binding != null) {
            return binding;
        }
        final Element idp = new SAML2MetaManager().getIDPSSODescriptor("/", remoteEntityID);
        final List<Element> services = SAML2Utils.children(idp, "SingleLogoutService");
        return services.isEmpty() ? null : services.get(0).getAttribute("Binding");
    }
}
