package org.braledex.openig.openam;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.Ticker;
import com.github.benmanes.caffeine.cache.stats.StatsCounter;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

import org.braledex.json.JsonValue;
import org.braledex.json.JsonValueFunctions;
import org.braledex.json.resource.RequestHandler;
import org.braledex.json.resource.http.CrestHttp;
import org.braledex.monitoring.api.instrument.MeterRegistry;
import org.braledex.openig.heap.GenericHeaplet;
import org.braledex.openig.heap.HeapException;
import org.braledex.openig.model.type.service.NoTypeInfo;
import org.braledex.openig.tools.CommonsMonitoringStatsCounter;
import org.braledex.openig.tools.am.AmService;
import org.braledex.openig.tools.am.Realm;
import org.braledex.openig.tools.userprofile.CacheUserProfileService;
import org.braledex.openig.tools.userprofile.CrestUserProfileService;
import org.braledex.openig.tools.userprofile.UserProfileService;
import org.braledex.openig.util.JsonValues;
import org.braledex.util.time.Duration;

/**
 * Creates and initializes a {@link UserProfileService userProfileService} instance, gathering the information
 * necessary to perform the query on the OpenAM instance.
 *
 * <p>Accepted parameters are:
 *
 * <ul>
 *     <li><em>amService</em>: A reference to an {@link AmService amService} instance</li>
 *     <li><em>realm</em>: The realm in which the user is defined. If none is configured,
 *     the amService realm will be used (optional)</li>
 *     <li><em>profileAttributes</em>: The list of profile attributes which should be gathered if desired.<br>
 *     Supported Expression. (optional)</li>
 *     <li><em>cache</em>: An optional cache configuration that, if <em>enabled</em>, enables caching of
 *     the userProfile for <em>maximumTimeToCache</em> (required when enabled), optionally bounded by
 *     <em>maximumSize</em> and using the given <em>executor</em>.</li>
 * </ul>
 *
 * <p>Example:
 * <pre>
 *     {
 *         "name": "UserProfileService",
 *         "type": "UserProfileService",
 *         "config": {
 *             "amService": "AmService",
 *             "profileAttributes": [
 *                  "cn", "postalAddress", "telephoneNumber",
 *                  "memberOf", "groupMember"
 *             ]
 *         }
 *     }
 * </pre>
 */
@NoTypeInfo
public class UserProfileServiceHeaplet extends GenericHeaplet {

    @Override
    public Object create() throws HeapException {
        // amService is required and also supplies the default realm and the authenticated handler.
        AmService amService = config.get("amService").as(JsonValues.requiredHeapObject(heap, AmService.class));
        // Heap properties are resolved before conversion; an absent setting gives an empty
        // attribute set.
        Set<String> profileAttributes = config.get("profileAttributes")
                                              .as(evaluatedWithHeapProperties())
                                              .defaultTo(Collections.emptySet())
                                              .as(JsonValueFunctions.setOf(String.class));
        // A configured realm string is parsed; when absent the AmService realm is used.
        Realm realm = config.get("realm")
                            .as(evaluatedWithHeapProperties())
                            .as(JsonValues.optionalOf(JsonValue::asString))
                            .map(Realm::parseRealm)
                            .orElse(amService.getRealm());
        // Profiles are queried under the realm's users/ JSON endpoint through the AmService
        // authenticated handler.
        RequestHandler requestHandler = CrestHttp.newRequestHandler(amService.getAuthenticatedHandler(),
                                                                    amService.uriService(realm).jsonUri("users/"));
        UserProfileService userProfileService = new CrestUserProfileService(requestHandler, profileAttributes);
        // With no cache block, or caching disabled, the CREST service is returned uncached.
        return setupUserProfileCache(userProfileService, config.get("cache"));
    }

    private UserProfileService setupUserProfileCache(UserProfileService userProfileService,
                                                     JsonValue userProfileCacheConfiguration)
                                                    throws HeapException {
        return setupCaffeine(userProfileCacheConfiguration).map(caffeine -> {
            // Read only when caching is enabled, and then it is required.
            Duration maximumTimeToCache = userProfileCacheConfiguration.get("maximumTimeToCache")
                                                                       .as(evaluatedWithHeapProperties())
                                                                       .required()
                                                                       .as(JsonValueFunctions.duration());
            return new CacheUserProfileService(userProfileService, caffeine, maximumTimeToCache);
        }).map(UserProfileService.class::cast).orElse(userProfileService);
    }

    private Optional<Caffeine<Object, Object>> setupCaffeine(JsonValue cacheConfiguration) throws HeapException {
        // Defaults to false, so a missing cache block or missing enabled flag disables caching.
        boolean cacheEnabled = cacheConfiguration.get("enabled")
                                                 .as(evaluatedWithHeapProperties())
                                                 .defaultTo(false)
                                                 .asBoolean();
        if (cacheEnabled) {

            // The heap's shared Ticker drives expiry timing instead of the system clock.
            Ticker ticker = heap.get("Ticker", Ticker.class);
            MeterRegistry registry = meterRegistryHolder();
            // Each supplied counter reports cache statistics to the meter registry under
            // "user_profile".
            Supplier<StatsCounter> counterSupplier = () -> new CommonsMonitoringStatsCounter(registry, "user_profile");
            Caffeine<Object, Object> caffeine = Caffeine.newBuilder()
                                                        .ticker(ticker)
                                                        .recordStats(counterSupplier);

            // Absent maximumSize leaves the cache without a size bound.
            Optional.ofNullable(cacheConfiguration.get("maximumSize").as(evaluatedWithHeapProperties()).asLong())
                    .ifPresent(caffeine::maximumSize);
            // Absent executor leaves Caffeine on its default executor.
            Optional.ofNullable(cacheConfiguration.get("executor")
                                                  .as(JsonValues.optionalHeapObject(heap, Executor.class)))
                    .ifPresent(caffeine::executor);

            return Optional.of(caffeine);
        }

        return Optional.empty();
    }
}
