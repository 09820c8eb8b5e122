/*
 * Registers the configuration schema of the OAuth2ResourceServerFilter component, giving each
 * attribute a type and, where one applies, a default value. The attributes mirror keys that
 * OAuth2ResourceServerFilterHeaplet reads. scopes is a union of a list of string expressions and a
 * ResourceAccess, and cache is a nested structure built by cacheType. The cache "enabled" default
 * and the realm default come from the heaplet's constants, so the schema and the runtime fallbacks
 * share one value.
 */
package org.braledex.openig.filter.oauth2;

import static org.braledex.openig.filter.oauth2.OAuth2ResourceServerFilterHeaplet.DEFAULT_CACHE_ENABLED;
import static org.braledex.openig.filter.oauth2.OAuth2ResourceServerFilterHeaplet.DEFAULT_REALM_NAME;
import static org.braledex.openig.model.component.Values.bool;
import static org.braledex.openig.model.component.Values.choice;
import static org.braledex.openig.model.component.Values.nil;
import static org.braledex.openig.model.component.Values.plainString;
import static org.braledex.openig.model.component.Values.string;
import static org.braledex.openig.model.type.DefaultValueProvider.defined;
import static org.braledex.openig.model.type.TypeDefinitions.BOOLEAN_TYPE;
import static org.braledex.openig.model.type.TypeDefinitions.STRING_TYPE;
import static org.braledex.openig.model.type.TypeDefinitions.choiceOf;
import static org.braledex.openig.model.type.TypeDefinitions.interfaceOf;
import static org.braledex.openig.model.type.TypeDefinitions.listOf;
import static org.braledex.openig.model.type.TypeDefinitions.refTo;
import static org.braledex.openig.model.type.TypeDefinitions.unionOf;
import static org.braledex.openig.tools.notifications.DisconnectionStrategy.CLEAR_ON_DISCONNECT;
import static org.braledex.openig.types.TypeDefinitions.DURATION_TYPE;
import static org.braledex.openig.types.TypeDefinitions.expressionOf;

import java.util.concurrent.Executor;

import org.braledex.http.Filter;
import org.braledex.http.oauth2.AccessTokenResolver;
import org.braledex.http.oauth2.ResourceAccess;
import org.braledex.openig.model.component.Values;
import org.braledex.openig.model.type.AttributeDefinition;
import org.braledex.openig.model.type.ComponentTypeDefinition;
import org.braledex.openig.model.type.DefaultValueProvider;
import org.braledex.openig.model.type.StructTypeDefinition;
import org.braledex.openig.model.type.TypeDefinition;
import org.braledex.openig.model.type.TypeDefinitionRegistry;
import org.braledex.openig.model.type.UnionTypeDefinition;
import org.braledex.openig.model.type.service.TypeDefinitionProvider;
import org.braledex.openig.openam.AmServiceTypeProvider;
import org.braledex.openig.tools.notifications.DisconnectionStrategy;

/**
 * Provides the {@link TypeDefinition} for an OAuth2 Resource Server
 *
 * <p><em>Configuration example</em></p>
 *
 * <pre>
 *    {
 *      "name": "myOAuth2ResourceServerFilter",
 *      "type": "OAuth2ResourceServerFilter",
 *      "config": {
 *        "accessTokenResolver": { ... },
 *        "scopes": [ ... ],
 *        "realm": ...,
 *        "cache": { ... },
 *        "executor": &lt;Executor reference&gt;
 *      }
 *    }
 * </pre>
 *
 * The {@code scopes} field may be either a list of expressions that will be required for the incoming requests, or an
 * object implementing the {@link ResourceAccess} interface.
 */
public class OAuth2ResourceServerFilterTypeProvider implements TypeDefinitionProvider {

    public void execute(TypeDefinitionRegistry registry) {

        // The component is declared to produce a Filter, which matches what the heaplet's create
        // returns in both the HTTPS and non-HTTPS cases.
        final ComponentTypeDefinition type =
                new ComponentTypeDefinition("OAuth2ResourceServerFilter", interfaceOf(Filter.class));

        // No default value is given, unlike cache, executor and realm.
        type.addAttribute(new AttributeDefinition(
                "accessTokenResolver",
                interfaceOf(AccessTokenResolver.class)));

        // These two union members match the two branches in the heaplet's resourceAccess method: a
        // list of expressions, or anything that resolves to a ResourceAccess.
        UnionTypeDefinition scopeType = unionOf(listOf(expressionOf(String.class)),
                                                interfaceOf(ResourceAccess.class));

        type.addAttribute(new AttributeDefinition("scopes", scopeType));

        // A nil default means no cache object. The heaplet then finds no "enabled" key and falls
        // back to caching being off.
        type.addAttribute(new AttributeDefinition("cache",
                                                  cacheType(),
                                                  defined(Values.nil())));

        // The default is a reference to the heap object named ScheduledExecutorService, the same
        // name the heaplet uses when executor is absent.
        type.addAttribute(new AttributeDefinition(
                "executor",
                refTo(interfaceOf(Executor.class)),
                DefaultValueProvider.reference("ScheduledExecutorService")));

        // plainString marks the default realm as a literal rather than an expression.
        type.addAttribute(new AttributeDefinition("realm",
                                                  STRING_TYPE,
                                                  defined(plainString(DEFAULT_REALM_NAME))));

        registry.add(type);
    }

    /**
     * Builds the nested cache structure. Its attribute names are the CONFIG_CACHE_* keys that the
     * heaplet reads from the cache object before copying them into the caching resolver's
     * configuration.
     */
    private StructTypeDefinition cacheType() {
        StructTypeDefinition cache = new StructTypeDefinition("cache");

        cache.addAttribute(new AttributeDefinition("enabled",
                                                   BOOLEAN_TYPE,
                                                   defined(bool(DEFAULT_CACHE_ENABLED))));

        // The default duration is written as the text "1 minute" and tagged with DURATION_TYPE, so
        // it is read the same way as a configured duration.
        cache.addAttribute(new AttributeDefinition("defaultTimeout",
                                                   DURATION_TYPE,
                                                   defined(string("1 minute", DURATION_TYPE))));

        // maxTimeout is declared without a default value.
        cache.addAttribute(new AttributeDefinition("maxTimeout", DURATION_TYPE));

        // The AM service is a reference to the AmServiceTypeProvider interface type and defaults
        // to nil.
        cache.addAttribute(new AttributeDefinition("amService",
                                                   refTo(AmServiceTypeProvider.INTERFACE_TYPE_DEFINITION),
                                                   defined(nil())));

        // The default is the name of CLEAR_ON_DISCONNECT, wrapped as a choice over the
        // DisconnectionStrategy constants, so only those constant names are valid values.
        cache.addAttribute(new AttributeDefinition("onNotificationDisconnection",
                                                   choiceOf(DisconnectionStrategy.class),
                                                   defined(choice(CLEAR_ON_DISCONNECT.name(), choiceOf(DisconnectionStrategy.class)))));

        return cache;
    }

}
