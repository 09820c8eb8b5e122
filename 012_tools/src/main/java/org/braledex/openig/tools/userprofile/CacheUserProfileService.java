/*
 * Puts a Caffeine async cache in front of another UserProfileService, keyed by username. On a
 * cache miss, the delegate's promise is turned into a future that Caffeine stores. The result is
 * then turned back into a promise whose failure type is UserProfileException. Each entry lives for
 * the fixed maximum timeout after it is written.
 */
package org.braledex.openig.tools.userprofile;

import com.github.benmanes.caffeine.cache.AsyncCache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.BiFunction;

import org.braledex.openig.tools.CaffeineUtils;
import org.braledex.openig.tools.FutureUtils;
import org.braledex.services.context.Context;
import org.braledex.util.Reject;
import org.braledex.util.promise.Promise;
import org.braledex.util.time.Duration;

/**
 * Implementation of a {@link AsyncCache cache} supporting the get of the {@link UserProfile user profiles}.
 */
public class CacheUserProfileService implements UserProfileService {
    private final UserProfileService delegate;

    private final AsyncCache<String, UserProfile> cache;

    public CacheUserProfileService(final UserProfileService userProfileService,
                                   final Caffeine<Object, Object> caffeine,
                                   final Duration maximumTimeout) {
        // A timeout is required because its value and unit set the cache's write expiry just
        // below.
        Reject.ifNull(maximumTimeout, "A maximum timeout is required");
        this.delegate = Reject.checkNotNull(userProfileService);

        // Expiry counts from the write, not the last read, so an often-read profile is still
        // fetched again once the timeout has passed.
        this.cache = Reject.checkNotNull(caffeine)
                .expireAfterWrite(maximumTimeout.getValue(), maximumTimeout.getUnit())
                .buildAsync();
    }

    @Override
    public Promise<UserProfile, UserProfileException> getUserProfile(Context context, String username) {
        // Caffeine calls this only when the username is absent, so the key passed in equals the
        // username.
        BiFunction<String, Executor, CompletableFuture<UserProfile>> mappingFunction = (key, executor) -> {
            Promise<UserProfile, UserProfileException> profile = delegate.getUserProfile(context, key);

            return FutureUtils.promiseToFuture(CaffeineUtils.invalidateEagerly(cache, profile, username));
        };

        // Concurrent callers for the same absent username share the one pending future rather than
        // each calling the delegate.
        CompletableFuture<UserProfile> future = cache.get(username, mappingFunction);
        return FutureUtils.futureToPromise(future, UserProfileException.class);
    }
}
