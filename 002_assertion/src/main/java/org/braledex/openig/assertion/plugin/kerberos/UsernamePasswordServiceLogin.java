/*
 * Performs a service login with a fixed username and a password fetched from a secrets provider.
 * The heaplet reads the username, the provider and the password secret id from config, then wraps
 * them in a credential pair. login resolves that pair asynchronously and reveals the password as
 * UTF-8 characters. It then passes a callback handler to the inherited subject method, and that
 * handler fills the name and password callbacks. The options given to the superclass are built
 * once per instance, in the constructor.
 */
package org.braledex.openig.assertion.plugin.kerberos;

import static org.braledex.openig.secrets.SecretsProviderHeaplet.secretsProvider;
import static org.braledex.openig.util.JsonValues.purposeOf;
import static org.braledex.openig.util.JsonValues.secretReferenceOf;
import static org.braledex.secrets.credentials.CredentialPair.fixedPrincipalCredentialPair;

import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;

import org.braledex.openig.assertion.plugin.IdentityAssertionPluginException;
import org.braledex.openig.heap.GenericHeaplet;
import org.braledex.openig.heap.HeapException;
import org.braledex.openig.model.type.service.TypeInfo;
import org.braledex.secrets.GenericSecret;
import org.braledex.secrets.SecretReference;
import org.braledex.secrets.SecretsProvider;
import org.braledex.secrets.credentials.CredentialPair;
import org.braledex.util.promise.Promise;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs into a kerberos service via username and password.
 *
 */
public final class UsernamePasswordServiceLogin extends AbstractServiceLogin {

    /**
     * Its trace level also sets the debug option whenever an instance is built.
     */
    private static final Logger logger = LoggerFactory.getLogger(UsernamePasswordServiceLogin.class);

    private final CredentialPair<GenericSecret> credentialPair;

    /**
     * Package-private, so instances come from the heaplet, which binds the configured username to
     * a password secret reference.
     */
    UsernamePasswordServiceLogin(CredentialPair<GenericSecret> credentialPair) {
        super(options());
        this.credentialPair = credentialPair;
    }

    @Override
    public Promise<Subject, IdentityAssertionPluginException> login() {
        // A failed credential lookup goes to the second handler, and a successful one runs the
        // login with the resolved principal and secret.
        return credentialPair.getAsync().then(principalAndSecret -> {
            logger.trace("Attempting a username/password service login for user '{}'", principalAndSecret.principal());
            // The password is handed over as a char array inside the revealAsUtf8 callback, so the
            // subject call and its callback handler are run from within it.
            return principalAndSecret.secret().revealAsUtf8(password -> subject(cbs -> usernamePasswordHandler(cbs,
                    principalAndSecret.principal(), password)));
        }, exc -> {
            // Wraps the retrieval failure together with its cause, so the returned promise fails
            // with the plugin's own exception type.
            throw new IdentityAssertionPluginException("There was an issue retrieving the password",
                    exc);
        });

    }

    private static Map<String, String> options() {
        final HashMap<String, String> options = new HashMap<>();
        // Evaluated at construction, so a later change of log level does not change the debug
        // option of existing instances.
        options.put("debug", Boolean.toString(logger.isTraceEnabled()));
        // Boolean options are stored as strings because the map holds only String values.
        options.put("isInitiator", "false");
        options.put("storeKey", "true");
        return options;
    }

    private void usernamePasswordHandler(final Callback[] callbacks,
                                         final String username,
                                         final char[] password) {
        logger.trace("Callbacks triggered for username: {}", username);
        // Each callback must be a name or a password callback, and PasswordCallback.setPassword
        // keeps its own copy of the array.
        for (final Callback callback : callbacks) {
            if (callback instanceof NameCallback) {
                ((NameCallback) callback).setName(username);
            } else if (callback instanceof PasswordCallback) {
                ((PasswordCallback) callback).setPassword(password);
            } else {
                // Any other callback type stops the handling, with its simple class name in the
                // message.
                throw new IllegalArgumentException("Unsupported callback received : "
                        + callback.getClass().getSimpleName());
            }
        }
    }

    /**
     * Creates and initializes a username/password based service login in a heap environment.
     */
    @TypeInfo(UsernamePasswordServiceLoginTypeProvider.class)
    public static class Heaplet extends GenericHeaplet {
        /**
         * The type provider imports these keys too, so renaming one changes both the config read
         * here and the declared schema.
         */
        static final String CONFIG_PASSWORD_SECRET_ID = "passwordSecretId";
        static final String CONFIG_USERNAME = "username";
        static final String CONFIG_SECRETS_PROVIDER = "secretsProvider";

        @Override
        public Object create() throws HeapException {
            final String serviceUsername = config.get(CONFIG_USERNAME)
                    .as(evaluatedWithHeapProperties())
                    .required()
                    .asString();
            // Resolved before the password reference, because that reference is bound to this
            // provider.
            final SecretsProvider secretsProvider = config.get(CONFIG_SECRETS_PROVIDER)
                    .required()
                    .as(secretsProvider(heap));
            // The secret id may contain heap property expressions and is turned into a reference
            // with a GenericSecret purpose.
            final SecretReference<GenericSecret> passwordRef = config.get(CONFIG_PASSWORD_SECRET_ID)
                    .as(evaluatedWithHeapProperties())
                    .required()
                    .as(secretReferenceOf(purposeOf(GenericSecret.class), secretsProvider));
            // The principal is fixed to the configured username, and only the password comes from
            // the secrets provider.
            return new UsernamePasswordServiceLogin(fixedPrincipalCredentialPair(serviceUsername, passwordRef));
        }
    }
}
