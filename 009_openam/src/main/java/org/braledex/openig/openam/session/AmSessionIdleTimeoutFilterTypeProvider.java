/*
 * Registers the component type "AmSessionIdleTimeoutFilter", which exposes the Filter interface,
 * and declares each configurable attribute with its type and, where one is given, its default.
 * execute builds the ComponentTypeDefinition, adds attributes for the AM service reference, the
 * session token expression, an optional removal filter, the idle timeout and its update strategy,
 * the activity cookie and the cookie encryption settings, then adds the finished definition to the
 * registry. cookieType builds the nested struct used as the cookie attribute's type. The defaults
 * for the two choice attributes come from constants on AmSessionIdleTimeoutFilter and are turned
 * into choice values by enum name.
 */
package org.braledex.openig.openam.session;

import static org.braledex.openig.model.component.Values.bool;
import static org.braledex.openig.model.component.Values.choice;
import static org.braledex.openig.model.component.Values.nil;
import static org.braledex.openig.model.component.Values.plainString;
import static org.braledex.openig.model.type.TypeDefinitions.BOOLEAN_TYPE;
import static org.braledex.openig.model.type.TypeDefinitions.STRING_TYPE;
import static org.braledex.openig.model.type.TypeDefinitions.choiceOf;
import static org.braledex.openig.model.type.TypeDefinitions.interfaceOf;
import static org.braledex.openig.model.type.TypeDefinitions.refTo;
import static org.braledex.openig.openam.AmServiceTypeProvider.INTERFACE_TYPE_DEFINITION;
import static org.braledex.openig.openam.session.AmSessionIdleTimeoutFilter.DEFAULT_ENCRYPTION_METHOD;
import static org.braledex.openig.openam.session.AmSessionIdleTimeoutFilter.DEFAULT_UPDATE_TIMEOUT_STRATEGY;
import static org.braledex.openig.types.TypeDefinitions.DURATION_TYPE;
import static org.braledex.openig.types.TypeDefinitions.expressionOf;
import static org.braledex.openig.types.TypeDefinitions.purposeOf;

import org.braledex.http.Filter;
import org.braledex.http.protocol.Cookie;
import org.braledex.json.jose.jwe.EncryptionMethod;
import org.braledex.openig.model.type.AttributeDefinition;
import org.braledex.openig.model.type.ChoiceTypeDefinition;
import org.braledex.openig.model.type.ComponentTypeDefinition;
import org.braledex.openig.model.type.DefaultValueProvider;
import org.braledex.openig.model.type.InterfaceTypeDefinition;
import org.braledex.openig.model.type.StructTypeDefinition;
import org.braledex.openig.model.type.TypeDefinition;
import org.braledex.openig.model.type.TypeDefinitionRegistry;
import org.braledex.openig.model.type.service.TypeDefinitionProvider;
import org.braledex.openig.openam.session.AmSessionIdleTimeoutFilter.UpdateTimeoutStrategy;
import org.braledex.openig.secrets.SecretsProviderTypeProvider;
import org.braledex.secrets.keys.DataEncryptionKey;

/**
 * Component definition for AmSessionIdleTimeoutFilter.
 */
public class AmSessionIdleTimeoutFilterTypeProvider implements TypeDefinitionProvider {

    @Override
    public void execute(TypeDefinitionRegistry registry) {
        ComponentTypeDefinition typeDef =
                new ComponentTypeDefinition("AmSessionIdleTimeoutFilter",
                                            new InterfaceTypeDefinition[] {interfaceOf(Filter.class)});

        // Unlike most attributes here, amService and idleTimeout are declared without a
        // DefaultValueProvider.
        typeDef.addAttribute(new AttributeDefinition("amService",
                                                     refTo(INTERFACE_TYPE_DEFINITION)));
        // sessionToken is an expression evaluated to a String, and its default is nil.
        typeDef.addAttribute(new AttributeDefinition("sessionToken",
                                                     expressionOf(String.class),
                                                     DefaultValueProvider.defined(nil())));
        typeDef.addAttribute(new AttributeDefinition("removeAmSessionFilter",
                                                     refTo(interfaceOf(Filter.class)),
                                                     DefaultValueProvider.defined(nil())));
        typeDef.addAttribute(new AttributeDefinition("idleTimeout", DURATION_TYPE));
        // The choice type is kept in a local so that one instance serves both as the attribute
        // type and as the type its default choice value is resolved against; the default is the
        // name() of DEFAULT_UPDATE_TIMEOUT_STRATEGY.
        final ChoiceTypeDefinition updateTimeoutStrategyType = choiceOf(UpdateTimeoutStrategy.class);
        typeDef.addAttribute(new AttributeDefinition("idleTimeoutUpdate",
                                                     updateTimeoutStrategyType,
                                                     DefaultValueProvider.defined(choice(
                                                             DEFAULT_UPDATE_TIMEOUT_STRATEGY.name(),
                                                             updateTimeoutStrategyType))));

        // The cookie attribute has no default of its own; the struct's fields supply them, so an
        // unconfigured cookie is named "x-ig-activity-tracker" with path "/".
        typeDef.addAttribute(new AttributeDefinition("cookie", cookieType("x-ig-activity-tracker", "/")));

        // secrets provider for encrypted-jwt activity cookies
        typeDef.addAttribute(new AttributeDefinition("secretsProvider",
                                                     refTo(SecretsProviderTypeProvider.INTERFACE_TYPE_DEFINITION)));
        // This follows the same pattern as idleTimeoutUpdate: the choice is built from
        // EncryptionMethod, and its default is DEFAULT_ENCRYPTION_METHOD resolved by name against
        // this type.
        final ChoiceTypeDefinition encryptionMethodType = choiceOf(EncryptionMethod.class);
        typeDef.addAttribute(new AttributeDefinition("encryptionMethod", encryptionMethodType,
                                                     DefaultValueProvider.defined(choice(
                                                             DEFAULT_ENCRYPTION_METHOD.name(),
                                                             encryptionMethodType))));
        // The secret id is typed as a purpose for a DataEncryptionKey and defaults to nil.
        typeDef.addAttribute(new AttributeDefinition("encryptionSecretId", purposeOf(DataEncryptionKey.class),
                                                     DefaultValueProvider.defined(nil())));
        // The definition is registered only after every attribute has been added, so the registry
        // receives it complete.
        registry.add(typeDef);
    }

    /**
     * returns the TypeDefinition for an activity tracker cookie
     */
    private static TypeDefinition cookieType(String defaultCookieName, String defaultPath) {
        // The two parameters set only the defaults for name and path; every other field has a
        // fixed default.
        StructTypeDefinition typeDef = new StructTypeDefinition("Cookie");
        typeDef.addAttribute(new AttributeDefinition("name",
                                                     STRING_TYPE,
                                                     DefaultValueProvider.defined(plainString(defaultCookieName))));
        // domain defaults to nil.
        typeDef.addAttribute(new AttributeDefinition("domain",
                                                     STRING_TYPE,
                                                     DefaultValueProvider.defined(nil())));
        typeDef.addAttribute(new AttributeDefinition("path",
                                                     STRING_TYPE,
                                                     DefaultValueProvider.defined(plainString(defaultPath))));
        // By default the cookie is not marked secure but is marked httpOnly, and sameSite is left
        // nil.
        typeDef.addAttribute(new AttributeDefinition("secure", BOOLEAN_TYPE, DefaultValueProvider.defined(bool(false))));
        typeDef.addAttribute(new AttributeDefinition("httpOnly", BOOLEAN_TYPE,
                                                     DefaultValueProvider.defined(bool(true))));
        typeDef.addAttribute(new AttributeDefinition("sameSite", choiceOf(Cookie.SameSite.class),
                                                     DefaultValueProvider.defined(nil())));
        return typeDef;
    }

}
