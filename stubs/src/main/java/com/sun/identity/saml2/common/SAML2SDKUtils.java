// Stand-in for the SAML library: its messages.
package com.sun.identity.saml2.common;

import java.util.ListResourceBundle;
import java.util.ResourceBundle;

/**
 * Holds the messages of the library.
 */
public final class SAML2SDKUtils {

    /** The messages, by key. */
    public static final ResourceBundle bundle = new ListResourceBundle() {
        @Override
        protected Object[][] getContents() {
            return new Object[][] {
                {"nullNameID", "The session holds no name identifier or session index"},
                {"unsupportedBinding", "The binding is not supported"}
            };
        }
    };

    private SAML2SDKUtils() {
    }
}
