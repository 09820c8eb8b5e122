/*
 * Registers the configuration schema of the SamlFederationFilter component: its name, that it is a
 * Filter, and each setting with its value type and, where one is given, its default. The setting
 * names and defaults describe the keys read when the filter is built, such as redirectionMarker,
 * useOriginalUri and logoutExpression, so a change here needs a matching change there. Most
 * settings are flat strings, URIs or booleans. redirectionMarker is a nested struct produced by
 * the private helper at the end.
 */
package org.braledex.openig.handler.saml;

import static org.braledex.openig.model.component.Values.bool;
import static org.braledex.openig.model.component.Values.map;
import static org.braledex.openig.model.component.Values.nil;
import static org.braledex.openig.model.component.Values.plainString;
import static org.braledex.openig.model.component.Values.string;
import static org.braledex.openig.model.type.DefaultValueProvider.defined;
import static org.braledex.openig.model.type.TypeDefinitions.BOOLEAN_TYPE;
import static org.braledex.openig.model.type.TypeDefinitions.STRING_TYPE;
import static org.braledex.openig.model.type.TypeDefinitions.interfaceOf;
import static org.braledex.openig.model.type.TypeDefinitions.mapOf;
import static org.braledex.openig.model.type.TypeDefinitions.refTo;
import static org.braledex.openig.types.TypeDefinitions.URI_TYPE;
import static org.braledex.openig.types.TypeDefinitions.expressionOf;

import java.util.Map;

import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.openig.model.type.AttributeDefinition;
import org.braledex.openig.model.type.ComponentTypeDefinition;
import org.braledex.openig.model.type.StructTypeDefinition;
import org.braledex.openig.model.type.TypeDefinitionRegistry;
import org.braledex.openig.model.type.service.TypeDefinitionProvider;
import org.braledex.openig.secrets.SecretsProviderTypeProvider;

/**
 * Defines the type of the SamlFederationFilter,
 * used to define OpenIG Configuration expression language using the first class citizen objects
 * representing the OpenIG object using the classes available in
 * {@code org.braledex.openig.model.type.*}.
 *
 * <p><em>Note</em><br>
 * Changing the SamlFederationFilter setting names will likely
 * break existing configurations and client applications built
 * with previous version settings names.</p>
 *
 * @see SamlFederationFilterHeaplet
 */
public class SamlFederationFilterTypeProvider implements TypeDefinitionProvider {

    @Override
    public void execute(TypeDefinitionRegistry registry) {
        // Declared as implementing Filter, which fits the SamlEndpointsFilter that
        // SamlFederationFilterHeaplet.create returns.
        final ComponentTypeDefinition type =
                new ComponentTypeDefinition("SamlFederationFilter", interfaceOf(Filter.class));

        // The endpoint settings default to fixed names; e.g. an absent assertionConsumerEndpoint
        // is described as "fedletapplication".
        type.addAttribute(new AttributeDefinition("assertionConsumerEndpoint",
                                                  STRING_TYPE,
                                                  defined(string("fedletapplication", STRING_TYPE))));
        // Map of string values that defaults to an empty map.
        type.addAttribute(new AttributeDefinition("assertionMapping",
                                                  mapOf(STRING_TYPE),
                                                  defined(map(Map.of()))));
        type.addAttribute(new AttributeDefinition("authnContext",
                                                  STRING_TYPE,
                                                  defined(string("authnContext", STRING_TYPE))));
        // The delimiter defaults to a single vertical bar character.
        type.addAttribute(new AttributeDefinition("authnContextDelimiter",
                                                  STRING_TYPE,
                                                  defined(string("|", STRING_TYPE))));
        // No default is declared here; when the key is absent the heaplet falls back to its
        // defaultFailureHandler.
        type.addAttribute(new AttributeDefinition("failureHandler", refTo(interfaceOf(Handler.class))));
        // The declared default false corresponds to the ${false} expression the heaplet applies
        // when the key is missing.
        type.addAttribute(new AttributeDefinition("logoutExpression",
                                                  expressionOf(Boolean.class),
                                                  defined(bool(false))));
        // logoutURI and redirectURI are URI-typed and carry no declared default.
        type.addAttribute(new AttributeDefinition("logoutURI", URI_TYPE));
        type.addAttribute(new AttributeDefinition("redirectURI", URI_TYPE));
        // The attribute itself defaults to nil, while the struct declares its own field defaults.
        // The heaplet likewise treats a missing object as enabled with the name "_ig".
        type.addAttribute(new AttributeDefinition("redirectionMarker",
                                                  redirectionMarker(),
                                                  defined(nil())));
        // Reference to a secrets provider component, nil by default.
        type.addAttribute(new AttributeDefinition("secretsProvider",
                                                  refTo(SecretsProviderTypeProvider.INTERFACE_TYPE_DEFINITION),
                                                  defined(nil())));
        type.addAttribute(new AttributeDefinition("sessionIndexMapping",
                                                  STRING_TYPE,
                                                  defined(string("sessionIndexMapping", STRING_TYPE))));
        type.addAttribute(new AttributeDefinition("singleLogoutEndpoint",
                                                  STRING_TYPE,
                                                  defined(string("fedletSloRedirect", STRING_TYPE))));
        type.addAttribute(new AttributeDefinition("singleLogoutEndpointSoap",
                                                  STRING_TYPE,
                                                  defined(string("fedletSloSoap", STRING_TYPE))));
        // The entity ids carry no default. SamlSupport offers helpers that pick the first remote
        // IdP entity or hosted SP meta alias from metadata.
        type.addAttribute(new AttributeDefinition("spEntityId", STRING_TYPE));
        type.addAttribute(new AttributeDefinition("idpEntityId", STRING_TYPE));
        // Attribute names are exact, case-sensitive keys: keep the spelling SPinitiatedSLOEndpoint
        // as written, independent of its default value "SPInitiatedSLO".
        type.addAttribute(new AttributeDefinition("SPinitiatedSLOEndpoint",
                                                  STRING_TYPE,
                                                  defined(string("SPInitiatedSLO", STRING_TYPE))));
        type.addAttribute(new AttributeDefinition("SPinitiatedSSOEndpoint",
                                                  STRING_TYPE,
                                                  defined(string("SPInitiatedSSO", STRING_TYPE))));
        type.addAttribute(new AttributeDefinition("subjectMapping",
                                                  STRING_TYPE,
                                                  defined(string("subjectMapping", STRING_TYPE))));
        // useOriginalUri defaults to true, the same fallback the filter heaplet applies.
        type.addAttribute(new AttributeDefinition("useOriginalUri", BOOLEAN_TYPE, defined(bool(true))));

        // The type is added only once all of its attributes are set.
        registry.add(type);
    }

    /**
     * Builds the redirectionMarker struct with enabled true and name "_ig", the same values as
     * DEFAULT_REDIRECTION_MARKER_CONFIG in the heaplet.
     */
    private StructTypeDefinition redirectionMarker() {
        final StructTypeDefinition redirectionMarker = new StructTypeDefinition("redirectionMarker");
        redirectionMarker.addAttribute(new AttributeDefinition("enabled", BOOLEAN_TYPE, defined(bool(true))));
        redirectionMarker.addAttribute(new AttributeDefinition("name", STRING_TYPE, defined(plainString("_ig"))));
        return redirectionMarker;
    }

}
