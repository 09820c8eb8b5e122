/*
 * Builds server-side TLS options, either from key managers or from an SNI block that maps each
 * served host name to a signing key. The base heaplet resolves the common settings and then calls
 * tlsOptions. tlsOptions reads the client authentication mode, runs configureSni when an sni block
 * exists, checks how managers and SNI are combined, and picks one of two ServerTlsOptions
 * constructors. configureSni stores its results in the serverNames and sniDefaultKey fields, which
 * tlsOptions reads afterwards. When no sni block is configured, serverNames stays null and the
 * key-manager path is taken.
 */
package org.braledex.openig.security;

import static org.braledex.json.JsonValueFunctions.enumConstant;
import static org.braledex.openig.tools.ServerTlsOptions.ClientAuthentication.NONE;
import static org.braledex.openig.util.JsonValues.optional;
import static org.braledex.openig.util.JsonValues.purposeOf;
import static org.braledex.util.LambdaExceptionUtils.rethrowConsumer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

import org.braledex.json.JsonValue;
import org.braledex.json.JsonValueException;
import org.braledex.openig.el.Expression;
import org.braledex.openig.el.ExpressionException;
import org.braledex.openig.heap.HeapException;
import org.braledex.openig.model.type.service.NoTypeInfo;
import org.braledex.openig.secrets.SecretsProviderHeaplet;
import org.braledex.openig.tools.ServerTlsOptions;
import org.braledex.openig.tools.ServerTlsOptions.ClientAuthentication;
import org.braledex.openig.tools.ServerTlsOptions.SniConfiguration;
import org.braledex.openig.tools.TlsOptions;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.SecretsProvider;
import org.braledex.secrets.keys.SigningKey;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Heaplet implementation for {@link ServerTlsOptions} objects. */
@NoTypeInfo
public class ServerTlsOptionsHeaplet extends TlsOptionsHeaplet {

    private static final Logger logger = LoggerFactory.getLogger(ServerTlsOptionsHeaplet.class);

    /**
     * Maps each host name to its signing key and is filled by configureSni. Null means SNI is not
     * in use.
     */
    private Map<String, SigningKey> serverNames;
    /**
     * Key used for host names that have no entry, resolved from defaultSecretId.
     */
    private SigningKey sniDefaultKey;

    /**
     * The secrets provider is resolved first because both the per-name keys and the default key
     * are looked up through it. A missing secret surfaces as NoSuchSecretException and is rethrown
     * as a HeapException.
     */
    @SuppressWarnings("unchecked")
    private void configureSni(final JsonValue sniConfiguration) throws HeapException {
        try {
            // Get a standard SecretsProvider
            final SecretsProvider secretsProvider =
                    sniConfiguration.get("secretsProvider")
                                    .required()
                                    .as(SecretsProviderHeaplet.secretsProvider(heap));
            // Parse the server names
            serverNames = serverNames(sniConfiguration.get("serverNames"), secretsProvider);

            // Retrieve the active Signing Key for the "Default" secret-id
            // .getOrThrowIfInterrupted() ensure the interrupt status of the thread is properly managed.
            sniDefaultKey = secretsProvider.getActiveSecret(sniConfiguration.get("defaultSecretId")
                                                                            .as(evaluatedWithHeapProperties())
                                                                            .required()
                                                                            .as(purposeOf(SigningKey.class)))
                                           .getOrThrowIfInterrupted();
        } catch (NoSuchSecretException e) {
            throw new HeapException("An error occurred while loading SNI configuration", e);
        }
    }

    /**
     * Evaluates both the key and the value of each map entry as expressions and rejects duplicates
     * after evaluation. It then fetches the active signing key for the secret id and validates the
     * name before storing it.
     */
    private Map<String, SigningKey> serverNames(final JsonValue map, final SecretsProvider secretsProvider)
            throws NoSuchSecretException {
        final Map<String, String> serverNames = map.required().asMap(String.class);
        final Set<String> seenServerNames = new HashSet<>();
        final Map<String, SigningKey> result = new HashMap<>();
        // Raw keys are unique in the JSON map, but two of them can evaluate to the same name, for
        // example a literal host and an expression that resolves to it. The seen set catches that
        // case and reports both the raw and the evaluated name.
        for (Map.Entry<String, String> entry : serverNames.entrySet()) {
            // Evaluate the server name
            String serverName = evaluateAsExpression(entry.getKey());
            // Evaluate the secret-id
            String secretId = evaluateAsExpression(entry.getValue());

            if (seenServerNames.contains(serverName)) {
                throw new JsonValueException(map,
                                             "This key is already present in the serverNames map: '"
                                             + entry.getKey()
                                             + "' evaluated as '"
                                             + serverName
                                             + "'");
            }
            seenServerNames.add(serverName);
            // The key is fetched before verifyServerName runs, so a missing secret in an entry is
            // reported before a malformed wildcard name in the same entry.
            SigningKey key = secretsProvider.getActiveSecret(Purpose.purpose(secretId, SigningKey.class))
                                            .getOrThrowIfInterrupted();
            result.put(verifyServerName(serverName), key);
        }
        return result;
    }

    /**
     * Expressions resolve against the heap properties. If the text cannot be parsed or evaluated,
     * a warning is logged and the raw text is used as it is, rather than failing the heaplet.
     */
    private String evaluateAsExpression(String raw) {
        try {
            return Expression.valueOf(raw, String.class).eval(heap.getProperties());
        } catch (ExpressionException e) {
            logger.warn("Invalid expression : '{}'", raw, e);
            return raw;
        }
    }

    /**
     * Accepts names without any '*', and wildcards only in the form '*.' followed by text with no
     * further '*'. For example, '*.example.com' passes, 'a.*.example.com' fails because it does
     * not start with '*.', and '*.*.example.com' fails because its last '*' is at index 2.
     */
    private String verifyServerName(String name) {
        if (name.contains("*") && (!name.startsWith("*.") || name.lastIndexOf('*') > 0)) {
            throw new IllegalArgumentException("Server name is not compliant : '"
                                               + name
                                               + "'. Wildcard server names should start with '*.' and have only one"
                                               + " '*'.");
        }
        return name;
    }

    /**
     * Declared final, so subclasses cannot override this server-side assembly. keyManagers and
     * trustManagers arrive as null when the base heaplet found none.
     */
    @Override
    protected final TlsOptions tlsOptions(String sslContextAlgorithm,
                                          KeyManager[] keyManagers,
                                          TrustManager[] trustManagers,
                                          List<String> cipherSuites,
                                          List<String> enabledProtocols,
                                          boolean enabledAlpn) throws HeapException {

        // clientAuth defaults to NONE and is evaluated before the enum lookup, so the result must
        // be a ClientAuthentication constant name.
        final ClientAuthentication clientAuth = config.get("clientAuth")
                                                      .defaultTo(NONE.name())
                                                      .as(evaluatedWithHeapProperties())
                                                      .as(enumConstant(ClientAuthentication.class));

        // SNI part
        final Optional<JsonValue> sni = config.get("sni").as(optional());
        // rethrowConsumer is needed because configureSni declares a checked HeapException, which a
        // plain Consumer passed to ifPresent cannot throw.
        sni.ifPresent(rethrowConsumer(this::configureSni));

        // do this check after actually handling the SNI part
        if (!NONE.equals(clientAuth) && trustManagers == null) {
            // Any mode other than NONE requires trust managers to verify client certificates. The
            // check uses only the trustManagers parameter, so it applies on both the key-manager
            // and SNI paths.
            throw new HeapException("Client authentication is enabled but no Trust Managers provided");
        }

        // Exactly one key source is used. Having neither is an error, and when both are present
        // SNI wins and the key managers are dropped with a warning.
        if (serverNames == null && keyManagers == null) {
            throw new HeapException("Either a Key Manager or a SNI block must be provided");
        } else if (serverNames != null && keyManagers != null) {
            logger.warn("The 'keyManager' is ignored when using SNI, use 'defaultSecretId' to set a default"
                        + " key/certificate pair");
        }

        // On the SNI path the key managers are not passed at all; the SNI configuration carries
        // the per-name keys and the default key instead.
        return serverNames == null
                ? new ServerTlsOptions(sslContextAlgorithm,
                                       keyManagers,
                                       trustManagers,
                                       cipherSuites,
                                       enabledProtocols,
                                       enabledAlpn,
                                       clientAuth)
                : new ServerTlsOptions(sslContextAlgorithm,
                                       trustManagers,
                                       cipherSuites,
                                       enabledProtocols,
                                       enabledAlpn,
                                       clientAuth,
                                       new SniConfiguration(serverNames, sniDefaultKey));
    }
}
