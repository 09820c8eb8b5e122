package org.braledex.openig.assertion.plugin.kerberos;

import java.util.Map;
import java.util.Objects;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.braledex.openig.assertion.plugin.IdentityAssertionPluginException;
import org.braledex.util.promise.Promise;

/**
 * A base implementation to authenticate as the service to obtain a {@link Subject} for the process of validating
 * negotiated tokens from end user agents to the service.
 */
abstract class AbstractServiceLogin implements ServiceLogin {

    /**
     * Built once in the constructor, so every later login uses the same options.
     */
    private final Configuration configuration;

    AbstractServiceLogin(Map<String, String> options) {
        this.configuration = configuration(Objects.requireNonNull(options));
    }

    /**
     * Derived classes should implement this method and return a {@link Promise} that is resolved when
     * {@link #subject()} is able to obtain a {@link Subject}. If no subject can be obtained, or it fails for another
     * reason, the returned {@link Promise} should be resolved with an {@link IdentityAssertionPluginException}
     * that wraps the root cause.
     *
     * @return A promise to resolve to a Subject.
     */
    @Override
    public abstract Promise<Subject, IdentityAssertionPluginException> login();

    /**
     * @return A subject for the service (this instance) to authenticate against.
     */
    Subject subject() throws IdentityAssertionPluginException {
        // No callback handler is given, so the login module must get everything it needs from the
        // options.
        return subject(null);
    }

    /**
     * Each call creates a new LoginContext and performs a full login, so nothing is cached here. A
     * LoginException is wrapped with its cause kept.
     */
    Subject subject(final CallbackHandler callbackHandler) throws IdentityAssertionPluginException {
        try {
            // A null Subject lets LoginContext create a new one. The "ServiceLogin" name has no
            // effect because the configuration returns the same entry for any name.
            final LoginContext loginContext = new LoginContext("ServiceLogin",
                                                               null,
                                                               callbackHandler,
                                                               configuration);
            loginContext.login();
            return loginContext.getSubject();
        } catch (LoginException e) {
            throw new IdentityAssertionPluginException("Unable to obtain the subject during the service login", e);
        }
    }

    private Configuration configuration(Map<String, String> options) {

        // The requested name is ignored. There is a single REQUIRED Kerberos login module entry,
        // so the login fails whenever that module fails.
        return new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return new AppConfigurationEntry[] {
                        new AppConfigurationEntry(KRB_LOGIN_MODULE,
                                                  AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
                                                  options)
                };
            }
        };
    }

}
