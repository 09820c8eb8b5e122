// Stand-in for the outside Guice integration: the holder of the application's injector.
package org.braledex.guice.core;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.sun.identity.common.SystemConfigurationUtil;

import org.braledex.openam.saml2.plugins.Saml2CredentialResolver;

/**
 * Holds the injector, made at the first look-up. It binds the SAML library's {@link Saml2CredentialResolver} to
 * the class the federation setting {@code org.braledex.openam.saml2.credential.resolver.class} names, if any.
 */
public final class InjectorHolder {

    private InjectorHolder() {
    }

    /**
     * Returns the instance the injector gives for a type.
     *
     * @param type the type
     * @param <T> the type
     * @return the instance (the same one each time for a singleton)
     */
    public static <T> T getInstance(final Class<T> type) {
        return Holder.INJECTOR.getInstance(type);
    }

    private static final class Holder {
        private static final Injector INJECTOR = Guice.createInjector(binder -> {
            final String resolver =
                    SystemConfigurationUtil.getProperty("org.braledex.openam.saml2.credential.resolver.class");
            if (resolver != null) {
                try {
                    binder.bind(Saml2CredentialResolver.class)
                          .to(Class.forName(resolver).asSubclass(Saml2CredentialResolver.class));
                } catch (ClassNotFoundException e) {
                    binder.addError(e);
                }
            }
        });
    }
}
