package org.braledex.openig.assertion.plugin.kerberos;

import javax.security.auth.Subject;

import org.braledex.openig.assertion.plugin.IdentityAssertionPluginException;
import org.braledex.util.promise.Promise;

/**
 * A contract for deriving classes so a {@link KerberosIdentityAssertionPlugin} can establish and maintain a
 * {@link Subject} for the service to use to verify negotiated tokens received from an end user agent.
 *
 * @see KerberosIdentityAssertionPlugin#process(org.braledex.services.context.Context,
 *      org.braledex.http.protocol.Request)
 */
public interface ServiceLogin {

    /**
     * The JAAS Kerberos login module class that AbstractServiceLogin places in its single
     * configuration entry. It must be loadable at runtime for any login to succeed.
     */
    String KRB_LOGIN_MODULE = "com.sun.security.auth.module.Krb5LoginModule";

    /**
     * A derived implementation should provide a non-null {@link Subject}, resolved within the
     * {@link Promise} once available. If successful, a non-null {@link Subject} must be provided
     * for use in determining the {@link org.braledex.openig.assertion.IdentityAssertionClaims} for the subject.
     *
     * @return A {@link Promise} to resolve a {@link Subject}.
     */
    Promise<Subject, IdentityAssertionPluginException> login();
}
