/*
 * Evaluates the configured username expression against the current context and request. It then
 * fetches that user's profile from the UserProfileService and hands the request to the next
 * handler inside a UserProfileContext that wraps the profile. A username that evaluates to null
 * stops the chain with an empty 400 response, and the next handler is never called. A failed
 * profile lookup becomes an IllegalStateException promise carrying the cause.
 */
package org.braledex.openig.openam;

import java.util.Objects;

import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Status;
import org.braledex.openig.el.Bindings;
import org.braledex.openig.el.Expression;
import org.braledex.openig.http.protocol.ResponseUtils;
import org.braledex.openig.tools.userprofile.UserProfileService;
import org.braledex.services.context.Context;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Retrieves the user profile based on the username provided by the filter configuration.
 * Populates the context with the {@link UserProfileContext UserProfileContext} made with the retrieved user profile.
 *
 * @see UserProfileContext
 * @see UserProfileService
 */
public class UserProfileFilter implements Filter {

    private static final Logger logger = LoggerFactory.getLogger(UserProfileFilter.class);

    private final Expression<String> usernameExpression;
    private final UserProfileService userProfileService;

    /**
     * Creates a userProfile filter.
     */
    UserProfileFilter(final Expression<String> usernameExpression, final UserProfileService userProfileService) {
        this.usernameExpression = Objects.requireNonNull(usernameExpression);
        this.userProfileService = Objects.requireNonNull(userProfileService);
    }

    @Override
    public Promise<Response, NeverThrowsException> filter(Context context, Request request, Handler next) {
        // Exposes the context and request to the expression, for example
        // contexts.ssoToken.username.
        Bindings bindings = Bindings.bindings(context, request);
        return usernameExpression.evalAsync(bindings).thenAsync(username -> {
            // A null username means the expression could not resolve, so the request is rejected
            // rather than looking up a profile with no key.
            if (username == null) {
                logger.error("Username could not be determined from {}", usernameExpression);
                return ResponseUtils.newEmptyResponseAsync(Status.BAD_REQUEST);
            }
            // The lookup is asynchronous; the first callback runs on success, the second turns any
            // lookup failure into an exception promise.
            return userProfileService.getUserProfile(context, username)
                                     .thenAsync(profile -> {
                                                    // The new context is chained onto the incoming one,
                                                    // so downstream handlers still reach the parent
                                                    // contexts while also seeing the profile.
                                                    UserProfileContext upc = new UserProfileContext(context, profile);
                                                    return next.handle(upc, request);
                                                },
                                                ex -> ResponseUtils.newIllegalStateExceptionPromise(
                                                        "Failed to access the user profile info.", ex));
        });
    }
}
