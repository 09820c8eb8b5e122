/*
 * Defines and registers a component type named CacheAccessTokenResolver that satisfies the
 * AccessTokenResolver interface. The single method builds the type, attaches its configurable
 * attributes with their value types and defaults, and then adds the finished definition to the
 * given registry.
 */
package org.braledex.openig.filter.oauth2;

import java.util.concurrent.Executor;

import org.braledex.http.oauth2.AccessTokenResolver;
import org.braledex.openig.model.component.Values;
import org.braledex.openig.model.type.AttributeDefinition;
import org.braledex.openig.model.type.ComponentTypeDefinition;
import org.braledex.openig.model.type.DefaultValueProvider;
import org.braledex.openig.model.type.InterfaceTypeDefinition;
import org.braledex.openig.model.type.TypeDefinitionRegistry;
import org.braledex.openig.model.type.TypeDefinitions;
import org.braledex.openig.model.type.service.TypeDefinitionProvider;
import org.braledex.openig.openam.AmServiceTypeProvider;
import org.braledex.openig.tools.notifications.DisconnectionStrategy;

public class CacheAccessTokenResolverTypeProvider implements TypeDefinitionProvider {

    @Override
    public void execute(final TypeDefinitionRegistry registry) {
        // The same interface definition serves as the type the component satisfies and as the type
        // of its delegate attribute, so a cache can wrap any resolver, including another cache.
        final InterfaceTypeDefinition accessTokenResolverType = TypeDefinitions.interfaceOf(AccessTokenResolver.class);
        ComponentTypeDefinition type =
                new ComponentTypeDefinition("CacheAccessTokenResolver", accessTokenResolverType);
        // delegate is the only attribute given no DefaultValueProvider; every later attribute has
        // a defined default.
        type.addAttribute(new AttributeDefinition("delegate",
                accessTokenResolverType));
        type.addAttribute(new AttributeDefinition("enabled",
                TypeDefinitions.BOOLEAN_TYPE,
                DefaultValueProvider.defined(Values.bool(true))));
        // DURATION_TYPE comes from org.braledex.openig.types, not the imported model
        // TypeDefinitions, and the default is given as the string "1 minute" of that duration
        // type.
        type.addAttribute(new AttributeDefinition("defaultTimeout",
                org.braledex.openig.types.TypeDefinitions.DURATION_TYPE,
                DefaultValueProvider.defined(Values.string("1 minute",
                        org.braledex.openig.types.TypeDefinitions.DURATION_TYPE))));
        // The default is nil rather than a duration, so unless configured this attribute carries
        // no value.
        type.addAttribute(new AttributeDefinition("maximumTimeToCache",
                org.braledex.openig.types.TypeDefinitions.DURATION_TYPE,
                DefaultValueProvider.defined(Values.nil())));
        // amService is declared as a reference to the AM service interface definition rather than
        // an inline component, and defaults to nil.
        type.addAttribute(new AttributeDefinition("amService",
                TypeDefinitions.refTo(AmServiceTypeProvider.INTERFACE_TYPE_DEFINITION),
                DefaultValueProvider.defined(Values.nil())));
        // The default is built from the enum constant's name() paired with the same choiceOf type,
        // so renaming CLEAR_ON_DISCONNECT changes the stored default string.
        type.addAttribute(new AttributeDefinition("onNotificationDisconnection",
                TypeDefinitions.choiceOf(DisconnectionStrategy.class),
                DefaultValueProvider.defined(Values.choice(DisconnectionStrategy.CLEAR_ON_DISCONNECT.name(),
                        TypeDefinitions.choiceOf(DisconnectionStrategy.class)))));
        type.addAttribute(new AttributeDefinition("executor",
                TypeDefinitions.interfaceOf(Executor.class),
                DefaultValueProvider.defined(Values.nil())));
        // maximumSize is a plain number with a nil default, so no size is set unless configured.
        type.addAttribute(new AttributeDefinition("maximumSize",
                TypeDefinitions.NUMBER_TYPE,
                DefaultValueProvider.defined(Values.nil())));
        registry.add(type);
    }
}
