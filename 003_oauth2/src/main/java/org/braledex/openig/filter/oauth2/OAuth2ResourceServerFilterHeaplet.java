/*
 * Builds an OAuth2 resource server filter from JSON configuration. It gets an access token
 * resolver, wrapping it in an inline caching resolver when caching is enabled, then derives the
 * required scopes and the realm and passes all three to a ResourceServerFilter. When HTTPS is
 * required, which is the default, a condition check on the original request scheme is chained in
 * front of that filter. The constants name the configuration keys and defaults, and some of the
 * defaults are reused by the type provider.
 */
package org.braledex.openig.filter.oauth2;

import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.object;
import static org.braledex.json.JsonValueFunctions.setOf;
import static org.braledex.openig.util.JsonValues.optionalOf;
import static org.braledex.openig.util.JsonValues.requiredHeapObject;

import java.util.Map;

import org.braledex.http.Filter;
import org.braledex.http.filter.Filters;
import org.braledex.http.oauth2.AccessTokenResolver;
import org.braledex.http.oauth2.ResourceAccess;
import org.braledex.http.oauth2.ResourceServerFilter;
import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.openig.el.Expression;
import org.braledex.openig.el.ExpressionException;
import org.braledex.openig.filter.ConditionEnforcementFilter;
import org.braledex.openig.heap.GenericHeaplet;
import org.braledex.openig.heap.HeapException;
import org.braledex.openig.model.type.service.TypeInfo;

/**
 * Defines an OAuth2 Resource Server that has an ID of {@code OAuth2ResourceServerFilter} and
 * {@code OAuth2ResourceServerFilterHeaplet} is the Heaplet to create {@code Filter} objects from JSON configuration.
 * <p>
 * JSON configuration is documented with the corresponding type descriptor which is {@code
 * OAuth2ResourceServerFilterTypeProvider} class.
 */
@TypeInfo(OAuth2ResourceServerFilterTypeProvider.class)
public class OAuth2ResourceServerFilterHeaplet extends GenericHeaplet {

    static final String CONFIG_ACCESS_TOKEN_RESOLVER = "accessTokenResolver";
    static final String CONFIG_CACHE = "cache";
    static final String CONFIG_CACHE_ENABLED = "enabled";
    static final String CONFIG_CACHE_DEFAULT_TIMEOUT = "defaultTimeout";
    static final String CONFIG_CACHE_MAX_TIMEOUT = "maxTimeout";
    static final String CONFIG_CACHE_AM_SERVICE = "amService";
    static final String CONFIG_CACHE_ON_NOTIFICATION_DISCONNECTION = "onNotificationDisconnection";
    static final String CONFIG_EXECUTOR = "executor";
    static final String CONFIG_REQUIRE_HTTPS = "requireHttps";
    static final String CONFIG_REALM = "realm";
    static final String CONFIG_SCOPES = "scopes";

    static final boolean DEFAULT_CACHE_ENABLED = false;
    static final boolean DEFAULT_REQUIRE_HTTPS = true;
    static final String DEFAULT_REALM_NAME = "OpenIG";

    @Override
    public Object create() throws HeapException {
        AccessTokenResolver resolver;
        JsonValue resolverConfig = config.get(CONFIG_ACCESS_TOKEN_RESOLVER);
        JsonValue cacheConfig = config.get(CONFIG_CACHE);

        // Caching is off unless "enabled" evaluates to true after heap properties are substituted,
        // and a missing key gives false.
        boolean cacheConfigEnabled = cacheConfig.get(CONFIG_CACHE_ENABLED)
                                                .as(evaluatedWithHeapProperties())
                                                .defaultTo(DEFAULT_CACHE_ENABLED)
                                                .asBoolean();
        if (cacheConfigEnabled) {
            // Wrap the configured resolver into a caching resolver declared inline
            Map<String, Object> cacheConfiguration =
                    object(field("delegate", resolverConfig.getObject()),
                           field("defaultTimeout", cacheConfig.get(CONFIG_CACHE_DEFAULT_TIMEOUT).getObject()),
                           field("maximumTimeToCache", cacheConfig.get(CONFIG_CACHE_MAX_TIMEOUT).getObject()),
                           field("amService", cacheConfig.get(CONFIG_CACHE_AM_SERVICE).getObject()),
                           field("onNotificationDisconnection",
                                 cacheConfig.get(CONFIG_CACHE_ON_NOTIFICATION_DISCONNECTION).getObject()),
                           field("executor",
                                 config.get(CONFIG_EXECUTOR)
                                       .as(optionalOf(JsonValue::getObject))
                                       .orElse("ScheduledExecutorService")));

            // The resolver config and the cache settings are copied into a synthetic
            // CacheAccessTokenResolver declaration, with maxTimeout renamed to maximumTimeToCache
            // and the executor falling back to the heap name ScheduledExecutorService. Its pointer
            // is this filter's pointer plus "$cacheAccessTokenResolver", so that problems are
            // reported under this filter's configuration.
            JsonValue cacheReference = new JsonValue(object(field("type", "CacheAccessTokenResolver"),
                                                            field("config", cacheConfiguration)),
                                                            new JsonPointer(config.getPointer()
                                                                                  .child("$cacheAccessTokenResolver")));
            // The synthetic declaration is resolved through the heap like a configured object, so
            // the CacheAccessTokenResolver type, not this heaplet, builds the wrapper and its
            // delegate.
            resolver = cacheReference.as(requiredHeapObject(heap, AccessTokenResolver.class));
        } else {
            // Without caching, accessTokenResolver must be present: required() fails on a missing
            // key before the heap lookup happens.
            resolver = resolverConfig.required().as(requiredHeapObject(heap, AccessTokenResolver.class));
        }

        // The realm goes through heap property evaluation and defaults to "OpenIG" when absent.
        String realm = config.get(CONFIG_REALM)
                             .as(evaluatedWithHeapProperties())
                             .defaultTo(DEFAULT_REALM_NAME)
                             .asString();

        // scopes is mandatory here. Its shape, list or not, decides how access is checked (see
        // resourceAccess).
        Filter filter = new ResourceServerFilter(resolver, resourceAccess(config.get(CONFIG_SCOPES).required()), realm);

        // requireHttps defaults to true, so the HTTPS check is skipped only when it evaluates to
        // false.
        if (config.get(CONFIG_REQUIRE_HTTPS).as(evaluatedWithHeapProperties()).defaultTo(DEFAULT_REQUIRE_HTTPS).asBoolean()) {
            try {
                // The condition reads the scheme of the original URI held in the router context. A
                // request first received as http therefore fails this condition in
                // ConditionEnforcementFilter, which chainOf places ahead of the resource server
                // filter.
                final Expression<Boolean> expr =
                        Expression.valueOf("${contexts.router.originalUri.scheme == 'https'}", Boolean.class);
                return Filters.chainOf(new ConditionEnforcementFilter(expr), filter);
            } catch (ExpressionException e) {
                // If the fixed expression cannot be parsed, the resource server filter is returned
                // on its own, without the HTTPS condition.
                return filter;
            }
        } else {
            return filter;
        }
    }

    /**
     * A JSON list becomes an ExpressionResourceAccess with one expression per distinct entry, for
     * example ["read", "${attributes.scope}"]. Any other value must resolve to a ResourceAccess
     * heap object, whether given by reference or declared inline.
     */
    private ResourceAccess resourceAccess(final JsonValue scopes) throws HeapException {
        if (scopes.isList()) {
            return new ExpressionResourceAccess(scopes.as(setOf(expression(String.class))));
        } else {
            return scopes.as(requiredHeapObject(heap, ResourceAccess.class));
        }
    }
}
