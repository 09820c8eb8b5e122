package org.braledex.openig.tools;

import com.github.benmanes.caffeine.cache.Caffeine;

import java.time.Clock;

import org.braledex.json.resource.ActionRequest;
import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.Filter;
import org.braledex.json.resource.FilterChain;
import org.braledex.json.resource.RequestHandler;
import org.braledex.json.resource.ResourceException;
import org.braledex.openig.tools.notifications.DisconnectionStrategy;
import org.braledex.openig.tools.notifications.NotificationService;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;
import org.braledex.util.time.Duration;

/**
 * A {@link RequestHandler} that caches the results of policy decision action invocations, delegating to the provided
 * request handler through a policy decision cache filter and a policy disconnection filter.
 */
public class CachePolicyDecisionRequestHandler implements RequestHandler, AutoCloseable {

    /**
     * Built once in the constructor and shared by every request, so cached decisions outlive
     * single calls until close().
     */
    private final CachePolicyDecisionFilter cacheFilter;
    private final PolicyDisconnectionFilter policyDisconnectionFilter;
    private final RequestHandler requestHandler;

    /**
     * Constructs a new caching request handler.
     *
     * @param cacheBuilder The {@link Caffeine} used to produce the underlying cache instance.
     * @param clock The clock used to determine the time of operations.
     * @param defaultTtl The default TTL of cache entries.
     * @param maximumTtl The maximum TTL of cache entries.
     * @param notificationService The service used to broadcast notifications to listeners.
     * @param disconnectionStrategy The strategy to use when performing failure detection.
     * @param requestHandler The request handler that responses will be cached for.
     */
    public CachePolicyDecisionRequestHandler(Caffeine<Object, Object> cacheBuilder,
                                             Clock clock,
                                             Duration defaultTtl,
                                             Duration maximumTtl,
                                             NotificationService notificationService,
                                             DisconnectionStrategy disconnectionStrategy,
                                             RequestHandler requestHandler) {
        this.cacheFilter = new CachePolicyDecisionFilter(cacheBuilder,
                                                         clock,
                                                         defaultTtl,
                                                         maximumTtl,
                                                         notificationService,
                                                         disconnectionStrategy);
        // Uses the same notification service as the cache filter.
        this.policyDisconnectionFilter = new PolicyDisconnectionFilter(notificationService);
        // Filters run in array order: the cache filter, then the disconnection filter, then the
        // wrapped handler.
        this.requestHandler = new FilterChain(requestHandler,
                                              new Filter[] {cacheFilter, policyDisconnectionFilter});
    }

    @Override
    public Promise<ActionResponse, ResourceException> handleAction(Context context, ActionRequest actionRequest) {
        // Only action requests are sent through the filter chain.
        return requestHandler.handleAction(context, actionRequest);
    }

    @Override
    public void close() {
        // Closes the two filters in this order; the wrapped request handler passed to the
        // constructor is not closed here.
        policyDisconnectionFilter.close();
        cacheFilter.close();
    }
}
