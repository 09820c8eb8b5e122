package org.braledex.openig.assertion.plugin.kerberos;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ScheduledExecutorService;

import javax.security.auth.Subject;

import org.braledex.openig.assertion.plugin.IdentityAssertionPluginException;
import org.braledex.openig.heap.GenericHeaplet;
import org.braledex.openig.heap.HeapException;
import org.braledex.openig.model.type.service.TypeInfo;
import org.braledex.openig.util.JsonValues;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class implements a {@link ServiceLogin} that performs an asynchronous login, maintaining a {@link Subject} that
 * can be used by a {@link KerberosIdentityAssertionPlugin} to validate negotiated Kerberos tokens.
 * <p>
 * This implementation uses the JAAS Krb5LoginModule to log in the service principal with its keytab.
 * <p>
 * Notes:
 * <ul>
 * <li>The Krb5LoginModule debug option is enabled when trace logging is enabled for this class.</li>
 * <li>Rather than tracking the expiry of the authenticated Subject, the Subject is re-authenticated when validating
 *      a token with it fails because the service credentials have expired.</li>
 * </ul>
 */
public final class KeytabServiceLogin extends AbstractServiceLogin {

    private static final Logger logger = LoggerFactory.getLogger(KeytabServiceLogin.class);
    private final String servicePrincipal;
    private final String keytabFile;
    private final ScheduledExecutorService executorService;

    KeytabServiceLogin(final String servicePrincipal,
                       final String keytabFile,
                       final ScheduledExecutorService executorService) {

        // The options are built before super() because the base class turns them into its JAAS
        // configuration. A null argument fails here, before anything is built.
        super(options(Objects.requireNonNull(servicePrincipal),
                      Objects.requireNonNull(keytabFile)));
        this.servicePrincipal = servicePrincipal;
        this.keytabFile = keytabFile;
        this.executorService = Objects.requireNonNull(executorService);
    }

    @Override
    public Promise<Subject, IdentityAssertionPluginException> login() {
        logger.trace("Attempting a keytab service login for `{}` using keytab `{}`", servicePrincipal, keytabFile);
        // Runs the blocking keytab login on the executor rather than the caller's thread. Every
        // call performs a fresh login.
        return Promises.executeAsync(executorService, this::subject);
    }

    private static Map<String, String> options(String servicePrincipal, String keytabFile) {
        final HashMap<String, String> options = new HashMap<>();

        // Read once at construction. Changing the log level later does not change the module's
        // debug output.
        options.put("debug", Boolean.toString(logger.isTraceEnabled()));
        options.put("principal", servicePrincipal);
        // Credentials come only from the keytab. Prompting is disabled because subject() supplies
        // no callback handler.
        options.put("useKeyTab", "true");
        options.put("keyTab", keytabFile);
        options.put("doNotPrompt", "true");
        // Keeps the service key in the Subject, which the acceptor needs to decrypt incoming
        // service tickets.
        options.put("storeKey", "true");

        return options;
    }

    /**
     * See the {@link KeytabServiceLogin} documentation for details regarding the config object.
     */
    @TypeInfo(KeytabServiceLoginTypeProvider.class)
    public static class Heaplet extends GenericHeaplet {

        static final String CONFIG_KEYTAB_FILE = "keytabFile";
        static final String CONFIG_EXECUTOR = "executor";
        static final String CONFIG_USERNAME = "username";

        /**
         * @return Returns an instance of {@link KeytabServiceLogin}
         * @throws HeapException If any configurable directive under config has an error.
         */
        @Override
        public Object create() throws HeapException {

            // The "username" value becomes the Kerberos service principal.
            final String serviceUsername =
                    config.get(CONFIG_USERNAME).as(evaluatedWithHeapProperties()).required().asString();
            final String keytabFile =
                    config.get(CONFIG_KEYTAB_FILE).as(evaluatedWithHeapProperties()).required().asString();
            // Defaults to the heap object named "ScheduledExecutorService", which must exist.
            final ScheduledExecutorService executorService =
                    config.get(CONFIG_EXECUTOR)
                          .defaultTo("ScheduledExecutorService")
                          .as(JsonValues.requiredHeapObject(heap, ScheduledExecutorService.class));

            return new KeytabServiceLogin(serviceUsername,
                                          keytabFile,
                                          executorService);
        }

    }

}
