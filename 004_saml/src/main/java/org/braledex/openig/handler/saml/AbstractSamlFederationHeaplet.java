/*
 * Builds a SAML configuration from a heap object's JSON settings and passes it to a subclass,
 * which creates the handler. create() first points the fedlet home system property at the
 * instance's SAML directory. It then reads each setting with heap properties evaluated, falling
 * back to the defaults below, and lets the subclass add entries through completeSamlConfig before
 * building. If the SAML credential resolver property names SecretsSaml2CredentialResolver, the
 * required secretsProvider is registered with that resolver, and destroy() removes it again.
 * defaultFailureHandler gives subclasses a failure response that logs the detail but sends the
 * client only generic text.
 */
package org.braledex.openig.handler.saml;

import com.sun.identity.common.ShutdownManager;
import com.sun.identity.common.SystemConfigurationUtil;
import com.sun.identity.saml2.meta.SAML2MetaException;

import java.io.File;
import java.util.Collections;
import java.util.Optional;
import java.util.Properties;

import org.braledex.guice.core.InjectorHolder;
import org.braledex.http.header.ContentTypeHeader;
import org.braledex.http.header.GenericHeader;
import org.braledex.http.protocol.Header;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Status;
import org.braledex.json.JsonValue;
import org.braledex.openam.saml2.plugins.Saml2CredentialResolver;
import org.braledex.openig.config.Environment;
import org.braledex.openig.heap.GenericHeaplet;
import org.braledex.openig.heap.HeapException;
import org.braledex.openig.secrets.SecretsProviderHeaplet;
import org.braledex.secrets.SecretsProvider;
import org.braledex.services.context.Context;
import org.braledex.util.LambdaExceptionUtils;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for configuring SAML Federation.
 *
 * @see org.braledex.openig.handler.saml
 */
public abstract class AbstractSamlFederationHeaplet extends GenericHeaplet {

    private static final Logger logger = LoggerFactory.getLogger(AbstractSamlFederationHeaplet.class);

    /**
     * These two headers are used only by defaultFailureHandler; "nosniff" tells browsers not to
     * treat the plain-text error body as any other content type.
     */
    private static final Header PLAIN_CONTENT_TYPE_HEADER = ContentTypeHeader.valueOf("text/plain");
    private static final Header CONTENT_TYPE_OPTIONS_HEADER = new GenericHeader("X-Content-Type-Options", "nosniff");

    /**
     * Configuration keys, each paired with the _DEFAULT value that create() passes to defaultTo
     * when the key is absent; keys without a default are handled individually in create().
     */
    static final String ASSERTION_CONSUMER_ENDPOINT = "assertionConsumerEndpoint";
    static final String ASSERTION_CONSUMER_ENDPOINT_DEFAULT = "fedletapplication";

    static final String ASSERTION_MAPPING = "assertionMapping";

    static final String AUTHN_CONTEXT = "authnContext";
    static final String AUTHN_CONTEXT_DEFAULT = "authnContext";

    static final String AUTHN_CONTEXT_DELIMITER = "authnContextDelimiter";
    static final String AUTHN_CONTEXT_DELIMITER_DEFAULT = "|";

    static final String LOGOUT_URI = "logoutURI";

    static final String SESSION_INDEX_MAPPING = "sessionIndexMapping";
    static final String SESSION_INDEX_MAPPING_DEFAULT = "sessionIndexMapping";

    static final String SINGLE_LOGOUT_ENDPOINT = "singleLogoutEndpoint";
    static final String SINGLE_LOGOUT_ENDPOINT_DEFAULT = "fedletSloRedirect";

    static final String SINGLE_LOGOUT_ENDPOINT_SOAP = "singleLogoutEndpointSoap";
    static final String SINGLE_LOGOUT_ENDPOINT_SOAP_DEFAULT = "fedletSloSoap";

    static final String SP_INITIATED_SSO_ENDPOINT = "SPinitiatedSSOEndpoint";
    static final String SP_INITIATED_SSO_ENDPOINT_DEFAULT = "SPInitiatedSSO";

    static final String SP_INITIATED_SLO_ENDPOINT = "SPinitiatedSLOEndpoint";
    static final String SP_INITIATED_SLO_ENDPOINT_DEFAULT = "SPInitiatedSLO";

    static final String SUBJECT_MAPPING = "subjectMapping";
    static final String SUBJECT_MAPPING_DEFAULT = "subjectMapping";

    static final String REDIRECT_URI = "redirectURI";

    static final String USE_ORIGINAL_URI = "useOriginalUri";

    /**
     * These two fields are set only when create() finds the secrets-based resolver and are read by
     * destroy(); when they stay null, destroy() skips the removal.
     */
    private SecretsSaml2CredentialResolver secretsSaml2CredentialResolver = null;
    private SecretsProvider secretsProvider = null;

    @Override
    public Object create() throws HeapException {
        // Runs before anything SAML-related is built, so the fedlet home system property is
        // already in place when the builder is used.
        Environment environment = heap.get("Environment", Environment.class);
        bootstrapEnvironment(environment);

        // Read on its own because it goes both to the builder and to completeSamlConfig; it has no
        // default and is not required, so it may be null.
        String logoutUri = config.get(LOGOUT_URI).as(evaluatedWithHeapProperties()).asString();

        // The builder constructor takes the two base values: assertionMapping, which becomes an
        // empty map when absent, and redirectURI, whose required() call fails configuration when
        // it is missing.
        SamlConfig.Builder builder = new SamlConfig.Builder(
                config.get(ASSERTION_MAPPING)
                        .as(evaluatedWithHeapProperties()).defaultTo(Collections.emptyMap()).asMap(String.class),
                config.get(REDIRECT_URI)
                        .as(evaluatedWithHeapProperties()).required().asString())
                .authnContextDelimiter(
                        config.get(AUTHN_CONTEXT_DELIMITER)
                                .as(evaluatedWithHeapProperties())
                                .defaultTo(AUTHN_CONTEXT_DELIMITER_DEFAULT)
                                .asString())
                .authnContext(
                        config.get(AUTHN_CONTEXT)
                                .as(evaluatedWithHeapProperties())
                                .defaultTo(AUTHN_CONTEXT_DEFAULT)
                                .asString())
                .logoutUri(logoutUri)
                .subjectMapping(
                        config.get(SUBJECT_MAPPING)
                                .as(evaluatedWithHeapProperties())
                                .defaultTo(SUBJECT_MAPPING_DEFAULT)
                                .asString())
                .sessionIndexMapping(
                        config.get(SESSION_INDEX_MAPPING)
                                .as(evaluatedWithHeapProperties())
                                .defaultTo(SESSION_INDEX_MAPPING_DEFAULT)
                                .asString())
                .assertionConsumerEndpoint(
                        config.get(ASSERTION_CONSUMER_ENDPOINT)
                                .as(evaluatedWithHeapProperties())
                                .defaultTo(ASSERTION_CONSUMER_ENDPOINT_DEFAULT)
                                .asString())
                .spInitiatedSsoEndpoint(
                        config.get(SP_INITIATED_SSO_ENDPOINT)
                                .as(evaluatedWithHeapProperties())
                                .defaultTo(SP_INITIATED_SSO_ENDPOINT_DEFAULT)
                                .asString())
                .spInitiatedSloEndpoint(
                        config.get(SP_INITIATED_SLO_ENDPOINT)
                                .as(evaluatedWithHeapProperties())
                                .defaultTo(SP_INITIATED_SLO_ENDPOINT_DEFAULT)
                                .asString())
                .singleLogoutEndpoint(
                        config.get(SINGLE_LOGOUT_ENDPOINT)
                                .as(evaluatedWithHeapProperties())
                                .defaultTo(SINGLE_LOGOUT_ENDPOINT_DEFAULT)
                                .asString())
                .singleLogoutEndpointSoap(
                        config.get(SINGLE_LOGOUT_ENDPOINT_SOAP)
                                .as(evaluatedWithHeapProperties())
                                .defaultTo(SINGLE_LOGOUT_ENDPOINT_SOAP_DEFAULT)
                                .asString());

        // The subclass hook runs before build(), so anything it adds to the builder is part of the
        // built configuration.
        completeSamlConfig(config, logoutUri, builder);

        SamlConfig samlConfig;
        try {
            // Building can fail with a SAML2 metadata exception, which is wrapped as a
            // HeapException so the heap reports it as a configuration error.
            samlConfig = builder.build();
        } catch (SAML2MetaException e) {
            throw new HeapException("Error initializing SAML Configuration", e);
        }

        // rethrowConsumer lets the lambda throw checked exceptions out of ifPresent. When the
        // resolver is in use, "secretsProvider" becomes a required setting.
        saml2CredentialResolver().ifPresent(
                LambdaExceptionUtils.rethrowConsumer(resolver -> {
                    secretsSaml2CredentialResolver = resolver;
                    secretsProvider = config.get("secretsProvider").required()
                            .as(SecretsProviderHeaplet.secretsProvider(heap));
                    secretsSaml2CredentialResolver.addSecretsProvider(secretsProvider);
                }));

        return create(samlConfig);
    }

    /**
     * Override to supply extra entries in the {@literal samlConfig} yielded from the main {@link #create()} method.
     *
     * @param config    the full config object
     * @param logoutUri the configured logout URI
     * @param builder   the builder of the SAML Config
     */
    protected abstract void completeSamlConfig(JsonValue config, String logoutUri, SamlConfig.Builder builder)
            throws HeapException;

    /**
     * Create the handler.
     *
     * @param samlConfig the SAML Config
     * @return the handler
     */
    protected abstract Object create(SamlConfig samlConfig);

    @Override
    public void destroy() {
        // Undoes the registration from create() only if one was made.
        if (secretsSaml2CredentialResolver != null) {
            secretsSaml2CredentialResolver.removeSecretsProvider(secretsProvider);
        }
        // The singleton ShutdownManager is shut down on every destroy, whether or not a resolver
        // was registered.
        ShutdownManager.getInstance().shutdown();
        super.destroy();
    }

    @VisibleForTesting
    static void bootstrapEnvironment(final Environment env) {
        // Point the fedlet home at the instance's SAML directory.
        String samlDirectory = new File(env.getInstanceDirectory(), "SAML").getPath();
        logger.info("SAML directory set to: {}", samlDirectory);

        // This changes JVM-wide system properties, so every SAML handler in the same process
        // shares the last value set.
        Properties props = System.getProperties();
        props.setProperty("com.sun.identity.fedlet.home", samlDirectory);
        System.setProperties(props);
    }

    @VisibleForTesting
    static Optional<SecretsSaml2CredentialResolver> saml2CredentialResolver() {
        // The resolver is used only when the configured class name equals this class's fully
        // qualified name exactly. The injector is asked for the interface type and the result is
        // cast to the secrets-based implementation.
        if (SecretsSaml2CredentialResolver.class.getName()
                .equals(SystemConfigurationUtil.getProperty("org.braledex.openam.saml2.credential.resolver.class"))) {
            return Optional.of((SecretsSaml2CredentialResolver) InjectorHolder.getInstance(Saml2CredentialResolver.class));
        }
        return Optional.empty();
    }

    /**
     * If a failure occurs while handling a request, log the detail of what went wrong and return a generic
     * plain text error response that doesn't reveal anything to the client.
     *
     * @param context failure context
     * @param request request
     * @return a response promise
     */
    protected Promise<Response, NeverThrowsException> defaultFailureHandler(Context context, Request request) {
        // Expects the SamlFailureContext that AbstractServletHandler.withError places in front of
        // the original context.
        SamlFailureContext samlFailureContext = context.asContext(SamlFailureContext.class);
        Status status = samlFailureContext.getStatus();

        // Passing the exception as the final argument, beyond the placeholders, makes SLF4J log
        // its stack trace.
        logger.error("SAML processing status '{}'", status, samlFailureContext.getException());

        // The body text is the same for every status, so failure details appear only in the log.
        Response response = new Response(status)
                .putHeaders(PLAIN_CONTENT_TYPE_HEADER, CONTENT_TYPE_OPTIONS_HEADER)
                .setEntity("SAML processing error");

        return Response.newResponsePromise(response);
    }
}
