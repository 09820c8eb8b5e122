package org.braledex.openig.tools.session;

import static java.util.Objects.requireNonNull;
import static org.braledex.openig.tools.FutureUtils.futureToPromise;
import static org.braledex.openig.tools.notifications.DisconnectionStrategy.setup;
import static org.braledex.util.promise.Promises.newResultPromise;
import static org.braledex.util.promise.Promises.newVoidResultPromise;
import static org.braledex.util.promise.Promises.when;

import com.github.benmanes.caffeine.cache.Caffeine;

import java.time.Clock;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import org.braledex.json.JsonValue;
import org.braledex.openig.tools.LifeCycle;
import org.braledex.openig.tools.notifications.DisconnectionStrategy;
import org.braledex.openig.tools.notifications.Notification;
import org.braledex.openig.tools.notifications.NotificationService;
import org.braledex.openig.tools.notifications.Subscription;
import org.braledex.openig.tools.notifications.SubscriptionException;
import org.braledex.services.context.Context;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service responsible for retrieving and maintaining an in memory cache of SessionInfo associated to valid SSO Tokens.
 */
public class CacheSessionService implements SessionService, LifeCycle {

    /**
     * Notification event types that evict a single session, looked up by its session uid.
     */
    static final Set<String> SESSION_EVENT_TYPES =
            Set.of(
                    "IDLE_TIMEOUT",
                    "MAX_TIMEOUT",
                    "UPGRADE",
                    "LOGOUT",
                    "DESTROY",
                    "PROPERTY_CHANGED");

    /**
     * Notification event types that evict every entry of a user, looked up by universal id.
     */
    static final Set<String> USER_EVENT_TYPES =
            Set.of("LOGOUT_USER");

    /** The AM session property requested when session caching is enabled. */
    static final String AM_SESSION_UID_ATTRIBUTE = "AMCtxId";
    private static final Logger logger = LoggerFactory.getLogger(CacheSessionService.class);
    private final SessionService sessionService;
    private final Promise<Subscription, SubscriptionException> subscription;
    private final SessionInfoCache sessionInfoCache;
    private final Promise<NotificationService.Registration, NeverThrowsException> registration;

    /**
     * Creates a new CacheSessionService service instance.
     * @param sessionService
     *            An SessionService to be used in case a cache MISS.
     * @param notificationService
     *            Notification service needed to receive session
     *            invalidation or evict notifications
     * @param sessionNotificationTopic
     *            Session notification topic to which the service is
     *            subscribing
     * @param cacheBuilder
     *            Used to build the cache entries
     * @param sessionInfoCacheKeyGen
     *            Cache key generation method
     * @param clock the clock for time management
     * @param maxTimeout
     *            Maximum cache timeout
     * @param disconnectionStrategy The strategy to follow when disconnection between the broker and the client happens.
     * @param sessionIdleRefreshEnabled
     *            Flag to enable checking the session idle-time and reset the idle-time if
     *            reached set interval
     */
    public CacheSessionService(SessionService sessionService,
                               NotificationService notificationService,
                               String sessionNotificationTopic,
                               Caffeine<Object, Object> cacheBuilder,
                               Supplier<String> sessionInfoCacheKeyGen,
                               Clock clock,
                               Duration maxTimeout,
                               DisconnectionStrategy disconnectionStrategy,
                               boolean sessionIdleRefreshEnabled) {
        // The last flag tells the cache whether notifications are available, that is, whether a
        // notification service was given.
        this(notificationService,
                sessionNotificationTopic,
                new SessionInfoCache(sessionService,
                        cacheBuilder,
                        sessionInfoCacheKeyGen,
                        clock,
                        maxTimeout,
                        sessionIdleRefreshEnabled,
                        notificationService != null),
                disconnectionStrategy);
    }

    /**
     * Package visible constructor for tests purposes only.
     *
     * @param notificationService  Notification service needed to receive session invalidation or evict notifications.
     * @param sessionNotificationTopic Session notification topic to which the service is subscribing.
     * @param sessionInfoCache The session information cache.
     * @param disconnectionStrategy The strategy to follow when disconnection between the broker and the client happens.
     */
    @VisibleForTesting
    CacheSessionService(NotificationService notificationService,
                        String sessionNotificationTopic,
                        SessionInfoCache sessionInfoCache,
                        DisconnectionStrategy disconnectionStrategy) {
        this.sessionInfoCache = requireNonNull(sessionInfoCache);
        this.sessionService = this.sessionInfoCache.getSessionService();
        // Without a notification service, subscription and registration stay null. The silent stop
        // helpers check for null before using them.
        if (notificationService != null) {
            this.subscription = notificationService.subscribe(sessionNotificationTopic, this::evictEntry);
            // Connection events go through the disconnection strategy, which decides when the
            // whole cache is cleared through invalidateCache.
            this.registration = notificationService.addConnectionEventListener(setup(disconnectionStrategy,
                    this::invalidateCache));
        } else {
            this.subscription = null;
            this.registration = null;
        }
    }

    /*
     * Evicts the cached entries of the session or of the user named in the notification.
     */
    private void evictEntry(Notification notification) {
        JsonValue notificationBody = notification.body();
        // eventType is required, so a notification without it fails here. Event types in neither
        // set are ignored and evict nothing.
        String eventType = notificationBody.get("eventType").required().asString();
        if (SESSION_EVENT_TYPES.contains(eventType)) {
            // If sessionuid is absent, asString yields null, and that null is passed on as is.
            String sessionUid = notificationBody.get("sessionuid").asString();
            sessionInfoCache.evictBySessionUid(sessionUid);
        } else if (USER_EVENT_TYPES.contains(eventType)) {
            String universalId = notificationBody.get("universalId").asString();
            sessionInfoCache.evictByUniversalId(universalId);
        }
    }

    /**
     * Calls the AM sessions endpoint to validate the provided SSOToken.
     * The eventual result includes the SessionInfo relevant fields.
     *
     * @param context
     *         The context.
     * @param ssoToken
     *         The SSOToken to validate.
     * @return A Promise, completed when AM responded and the SessionInfo fetched
     */
    @Override
    public Promise<Optional<SessionInfo>, SessionException> getSessionInfo(Context context, String ssoToken) {
        return futureToPromise(sessionInfoCache.getSessionInfo(context, ssoToken), SessionException.class);
    }

    @Override
    public Promise<Void, SessionException> logout(Context context, String ssoToken) {
        // The cached entry is evicted before AM is called, so it is gone even if the remote logout
        // fails. A null token skips eviction but is still passed to the delegate.
        if (ssoToken != null) {
            sessionInfoCache.evictBySsoToken(ssoToken);
        }
        return sessionService.logout(context, ssoToken);
    }

    @Override
    public Promise<Void, Exception> start() {
        // Nothing to start: the subscription and the listener are set up in the constructor.
        return newVoidResultPromise();
    }

    @Override
    public Promise<Void, NeverThrowsException> stop() {
        // The cache is cleared synchronously first. The three cleanups then run independently, and
        // stop() completes once all of them have completed.
        invalidateCache();
        return when(
                unsubscribeSilently(),
                unregisterSilently(),
                logOutSilently()
        ).thenDiscardResult();
    }

    private void invalidateCache() {
        logger.trace("Invalidate cache");
        sessionInfoCache.clear();
    }

    private Promise<Void, NeverThrowsException> unregisterSilently() {
        if (registration == null) {
            return newVoidResultPromise();
        }
        // Unregistering happens only once the registration promise has resolved.
        return registration.thenOnResult(NotificationService.Registration::unregister).thenDiscardResult();
    }

    private Promise<Void, NeverThrowsException> unsubscribeSilently() {
        if (subscription == null) {
            return newVoidResultPromise();
        }
        // A failed subscription and a failed unsubscribe are both logged and turned into a null
        // result, so stop() never fails because of them.
        return subscription.thenAsync(Subscription::unsubscribe,
                e -> {
                    logger.error("Failed to get the subscription", e);
                    return newResultPromise(null);
                })
                .then(unused -> null,
                        e -> {
                            logger.error("Failed to get the subscription", e);
                            return null;
                        });
    }

    private Promise<Void, NeverThrowsException> logOutSilently() {
        // The delegate is stopped only when it is a LifeCycle; otherwise there is nothing to
        // release.
        if (!(sessionService instanceof LifeCycle)) {
            return newVoidResultPromise();
        }
        return ((LifeCycle) this.sessionService).stop();
    }
}
