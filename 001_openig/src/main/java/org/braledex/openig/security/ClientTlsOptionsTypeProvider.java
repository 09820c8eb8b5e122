/*
 * Registers the configuration schema for the client TLS options component in a type registry.
 * execute builds one component definition tied to the ClientTlsOptions interface. It adds one
 * attribute per setting that the client TLS heaplets read, each with a default value, and then
 * adds the finished definition to the registry. The algorithm, protocol, cipher and verifier
 * defaults are taken from the HTTP client handler's option defaults, so the schema shows the same
 * defaults the runtime falls back to.
 */
package org.braledex.openig.security;

import static org.braledex.http.handler.HttpClientHandler.HostnameVerifier.ALLOW_ALL;
import static org.braledex.http.handler.HttpClientHandler.HostnameVerifier.STRICT;
import static org.braledex.http.handler.HttpClientHandler.OPTION_HOSTNAME_VERIFIER;
import static org.braledex.openig.model.component.Values.bool;
import static org.braledex.openig.model.component.Values.choice;
import static org.braledex.openig.model.component.Values.list;
import static org.braledex.openig.model.component.Values.nil;
import static org.braledex.openig.model.component.Values.string;
import static org.braledex.openig.model.type.DefaultValueProvider.defined;
import static org.braledex.openig.model.type.TypeDefinitions.BOOLEAN_TYPE;
import static org.braledex.openig.model.type.TypeDefinitions.STRING_TYPE;
import static org.braledex.openig.model.type.TypeDefinitions.choiceOf;
import static org.braledex.openig.model.type.TypeDefinitions.interfaceOf;
import static org.braledex.openig.model.type.TypeDefinitions.listOf;
import static org.braledex.openig.model.type.TypeDefinitions.refTo;

import java.util.List;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

import org.braledex.http.handler.HttpClientHandler;
import org.braledex.openig.model.component.ListValue;
import org.braledex.openig.model.component.StringValue;
import org.braledex.openig.model.type.AttributeDefinition;
import org.braledex.openig.model.type.ChoiceTypeDefinition;
import org.braledex.openig.model.type.ComponentTypeDefinition;
import org.braledex.openig.model.type.InterfaceTypeDefinition;
import org.braledex.openig.model.type.StructTypeDefinition;
import org.braledex.openig.model.type.TypeDefinitionRegistry;
import org.braledex.openig.model.type.service.TypeDefinitionProvider;
import org.braledex.util.Options;

/**
 * {@link org.braledex.json.JsonValue} based type provider for {@link org.braledex.openig.tools.ClientTlsOptions}
 * configuration objects.
 */
public class ClientTlsOptionsTypeProvider implements TypeDefinitionProvider {
    /** The Global Interface definition for the TlsOptions configuration. */
    public static final InterfaceTypeDefinition INTERFACE_TYPE_DEFINITION =
            new InterfaceTypeDefinition("ClientTlsOptions");

    /**
     * All attributes are attached before the definition is handed to registry.add at the end, so
     * the registry receives the complete set.
     */
    @Override
    public void execute(final TypeDefinitionRegistry registry) {
        // The component and the interface share the name ClientTlsOptions, and the component is
        // declared as an implementation of the public INTERFACE_TYPE_DEFINITION constant.
        final ComponentTypeDefinition componentTypeDefinition =
                new ComponentTypeDefinition("ClientTlsOptions", INTERFACE_TYPE_DEFINITION);

        // The default algorithm is the handler option's own default value, cast to String so it
        // can seed a string attribute.
        final StringValue sslContextAlgorithmValue =
                string((String) HttpClientHandler.OPTION_SSLCONTEXT_ALGORITHM.getDefaultValue(), STRING_TYPE);
        componentTypeDefinition.addAttribute(new AttributeDefinition("sslContextAlgorithm",
                                                                     STRING_TYPE,
                                                                     defined(sslContextAlgorithmValue)));

        // Key and trust managers are lists of references to heap objects implementing the JSSE
        // KeyManager or TrustManager interface. Their default is nil, which matches the heaplet:
        // it treats an absent or empty list as no managers.
        componentTypeDefinition.addAttribute(new AttributeDefinition("keyManager",
                                                                     listOf(refTo(interfaceOf(KeyManager.class))),
                                                                     defined(nil())));

        componentTypeDefinition.addAttribute(new AttributeDefinition("trustManager",
                                                                     listOf(refTo(interfaceOf(TrustManager.class))),
                                                                     defined(nil())));

        // The protocol and cipher defaults come from the unmodifiable default option set, the same
        // source TlsOptionsHeaplet uses when these keys are missing. Each default is then
        // converted into a list of string values.
        final List<String> sslEnabledProtocols = Options.unmodifiableDefaultOptions()
                                                        .get(HttpClientHandler.OPTION_SSL_ENABLED_PROTOCOLS);
        componentTypeDefinition.addAttribute(new AttributeDefinition("sslEnabledProtocols",
                                                                     listOf(STRING_TYPE),
                                                                     defined(toListValue(sslEnabledProtocols))));

        final List<String> sslCipherSuites = Options.unmodifiableDefaultOptions()
                                                    .get(HttpClientHandler.OPTION_SSL_CIPHER_SUITES);
        componentTypeDefinition.addAttribute(new AttributeDefinition("sslCipherSuites",
                                                                     listOf(STRING_TYPE),
                                                                     defined(toListValue(sslCipherSuites))));

        // alpn is a nested struct whose only attribute, enabled, defaults to true. The struct
        // itself defaults to nil, and the heaplet also treats a missing block as enabled.
        final StructTypeDefinition alpn = new StructTypeDefinition("alpn");
        alpn.addAttribute(new AttributeDefinition("enabled", BOOLEAN_TYPE, defined(bool(true))));
        componentTypeDefinition.addAttribute(new AttributeDefinition("alpn", alpn, defined(nil())));

        // The verifier is a closed choice of the two enum names ALLOW_ALL and STRICT. Its default
        // is the name of the handler option's default verifier, wrapped as a value of this same
        // choice type.
        final ChoiceTypeDefinition hostnameVerifier =
                choiceOf("HostnameVerifier", ALLOW_ALL.name(), STRICT.name());
        componentTypeDefinition.addAttribute(new AttributeDefinition("hostnameVerifier",
                                                                     hostnameVerifier,
                                                                     defined(choice(
                                                                                OPTION_HOSTNAME_VERIFIER
                                                                                    .getDefaultValue()
                                                                                    .name(),
                                                                                hostnameVerifier))));

        registry.add(componentTypeDefinition);
    }

    /**
     * Wraps each Java string as a string value typed STRING_TYPE and keeps the list order. An
     * empty list gives an empty list value.
     */
    private ListValue toListValue(final List<String> list) {
        return list(list.stream()
                        .map(v -> string(v, STRING_TYPE))
                        .collect(Collectors.toList()));
    }
}
