// Stand-in for the SAML library: the service provider's SOAP single logout service.
package com.sun.identity.saml2.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The SOAP single logout service, which this library does not offer: it handles the HTTP-Redirect and HTTP-POST
 * bindings only.
 */
public class SPSingleLogoutServiceSOAP extends HttpServlet {

    private static final long serialVersionUID = 1L;

    /**
     * Refuses the SOAP message.
     *
     * @param request the request
     * @param response the response
     * @throws ServletException always
     * @throws IOException never
     */
    @Override
    public void doPost(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException {
        throw new ServletException("The SOAP binding is not supported");
    }
}
