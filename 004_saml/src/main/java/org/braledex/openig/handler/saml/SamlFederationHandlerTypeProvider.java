/*
 * Registers the configuration schema of the SamlFederationHandler component as a Handler type,
 * with each setting's value type and, where one is given, its default. The settings are the shared
 * SAML ones: endpoint names, session mapping names, the authn context and its delimiter, URIs, the
 * secrets provider and useOriginalUri. It omits failureHandler, logoutExpression,
 * redirectionMarker and the entity ids that the filter type declares. Renaming any attribute
 * breaks configurations that use the old name.
 */
package org.braledex.openig.handler.saml;

import static org.braledex.openig.model.component.Values.bool;
import static org.braledex.openig.model.component.Values.map;
import static org.braledex.openig.model.component.Values.nil;
import static org.braledex.openig.model.component.Values.string;
import static org.braledex.openig.model.type.DefaultValueProvider.defined;
import static org.braledex.openig.model.type.TypeDefinitions.BOOLEAN_TYPE;
import static org.braledex.openig.model.type.TypeDefinitions.STRING_TYPE;
import static org.braledex.openig.model.type.TypeDefinitions.interfaceOf;
import static org.braledex.openig.model.type.TypeDefinitions.mapOf;
import static org.braledex.openig.model.type.TypeDefinitions.refTo;
import static org.braledex.openig.types.TypeDefinitions.URI_TYPE;

import java.util.Map;

import org.braledex.http.Handler;
import org.braledex.openig.model.type.AttributeDefinition;
import org.braledex.openig.model.type.ComponentTypeDefinition;
import org.braledex.openig.model.type.TypeDefinitionRegistry;
import org.braledex.openig.model.type.service.TypeDefinitionProvider;
import org.braledex.openig.secrets.SecretsProviderTypeProvider;

/**
 * Defines the type of the SamlFederationHandler,
 * used to define OpenIG Configuration expression language using the first class citizen objects
 * representing the OpenIG object using the classes available in
 * {@code org.braledex.openig.model.type.*}.
 *
 * <p><em>Note</em><br />
 * Changing the SamlFederationHandler setting names will likely
 * break existing configurations and client applications built
 * with previous version settings names.</p>
 *
 * @see SamlFederationHandlerHeaplet
 */
public class SamlFederationHandlerTypeProvider implements TypeDefinitionProvider {

    @Override
    public void execute(TypeDefinitionRegistry registry) {
        // Registered under the name SamlFederationHandler and declared as a Handler, which fits
        // the Handler lambda that SamlFederationHandlerHeaplet.create returns.
        final ComponentTypeDefinition type =
                new ComponentTypeDefinition("SamlFederationHandler", interfaceOf(Handler.class));

        // The assertion consumer endpoint defaults to the fixed name "fedletapplication".
        type.addAttribute(new AttributeDefinition("assertionConsumerEndpoint",
                                                  STRING_TYPE,
                                                  defined(string("fedletapplication", STRING_TYPE))));
        // String-valued map that defaults to an empty map.
        type.addAttribute(new AttributeDefinition("assertionMapping",
                                                  mapOf(STRING_TYPE),
                                                  defined(map(Map.of()))));
        // Session mapping names default to their own attribute names; e.g. an absent authnContext
        // is described as "authnContext".
        type.addAttribute(new AttributeDefinition("authnContext",
                                                  STRING_TYPE,
                                                  defined(string("authnContext", STRING_TYPE))));
        // The delimiter defaults to a single vertical bar character.
        type.addAttribute(new AttributeDefinition("authnContextDelimiter",
                                                  STRING_TYPE,
                                                  defined(string("|", STRING_TYPE))));
        // logoutURI and redirectURI are URI-typed and declare no default.
        type.addAttribute(new AttributeDefinition("logoutURI", URI_TYPE));
        type.addAttribute(new AttributeDefinition("redirectURI", URI_TYPE));
        // Reference to a secrets provider component, nil by default.
        type.addAttribute(new AttributeDefinition("secretsProvider",
                                                  refTo(SecretsProviderTypeProvider.INTERFACE_TYPE_DEFINITION),
                                                  defined(nil())));
        // Defaults to the name "sessionIndexMapping".
        type.addAttribute(new AttributeDefinition("sessionIndexMapping",
                                                  STRING_TYPE,
                                                  defined(string("sessionIndexMapping", STRING_TYPE))));
        // The redirect-binding and SOAP single logout endpoints default to separate names,
        // "fedletSloRedirect" and "fedletSloSoap".
        type.addAttribute(new AttributeDefinition("singleLogoutEndpoint",
                                                  STRING_TYPE,
                                                  defined(string("fedletSloRedirect", STRING_TYPE))));
        type.addAttribute(new AttributeDefinition("singleLogoutEndpointSoap",
                                                  STRING_TYPE,
                                                  defined(string("fedletSloSoap", STRING_TYPE))));
        // These keys are case-sensitive and keep the lower-case "i" in SPinitiated, while their
        // default values use "SPInitiated".
        type.addAttribute(new AttributeDefinition("SPinitiatedSLOEndpoint",
                                                  STRING_TYPE,
                                                  defined(string("SPInitiatedSLO", STRING_TYPE))));
        type.addAttribute(new AttributeDefinition("SPinitiatedSSOEndpoint",
                                                  STRING_TYPE,
                                                  defined(string("SPInitiatedSSO", STRING_TYPE))));
        // Defaults to the name "subjectMapping".
        type.addAttribute(new AttributeDefinition("subjectMapping",
                                                  STRING_TYPE,
                                                  defined(string("subjectMapping", STRING_TYPE))));
        // Boolean setting with a declared default of true.
        type.addAttribute(new AttributeDefinition("useOriginalUri", BOOLEAN_TYPE, defined(bool(true))));

        // The type is added only after every attribute has been set.
        registry.add(type);
    }

}
