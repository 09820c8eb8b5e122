/*
 * Puts an AM user profile into the request context before the request goes on downstream. Each
 * request first passes through a session-info step built on the session service and the SSO token
 * expression. It then goes through userProfileFilter, which takes the username from the
 * SessionInfoContext and evaluates the token expression. It reads that user from the AM users
 * endpoint with the configured fields, then calls the next handler with a UserProfileContext. A
 * missing username yields 400 and a failed read yields 500, and in both cases the next handler is
 * not called.
 */
package org.braledex.openig.openam;

import java.util.Set;

import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.http.filter.Filters;
import org.braledex.http.handler.Handlers;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Responses;
import org.braledex.http.protocol.Status;
import org.braledex.http.routing.Version;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.RequestHandler;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.http.CrestHttp;
import org.braledex.openig.el.Bindings;
import org.braledex.openig.el.Expression;
import org.braledex.openig.tools.InsertSsoTokenHeaderFilter;
import org.braledex.openig.tools.InternalSsoTokenContext;
import org.braledex.openig.tools.am.AmService;
import org.braledex.openig.tools.session.SessionService;
import org.braledex.openig.tools.userprofile.UserProfile;
import org.braledex.services.context.Context;
import org.braledex.util.AsyncFunction;
import org.braledex.util.Reject;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sets up the user profile context in OpenIG.
 * <p>
 * All the configured {@code profileAttributes} will be fetched from the AM users endpoint and stored into the
 * userProfileContext.
 */
@Deprecated
public class DeprecatedUserProfileFilter implements Filter {

    private static final Logger logger = LoggerFactory.getLogger(DeprecatedUserProfileFilter.class);

    /**
     * Relative to amService.jsonUri; the username passed as the read request's resource path is
     * resolved under it.
     */
    private static final String USERS_ENDPOINT = "users/";
    /**
     * Every profile read is sent with resource version 3.0.
     */
    private static final Version RESOURCE_VERSION_3_0 = Version.version(3, 0);
    private static final String FIELD_USERNAME = "username";

    private final Expression<String> ssoTokenExpression;
    private final Set<String> profileAttributes;
    private final RequestHandler profileHandler;
    private final Filter chain;

    /**
     * Creates a new DeprecatedUserProfileFilter, evaluating {@code ssoTokenExpression} to get the ssoToken while
     * retrieving user profiles.
     *
     * The profileAttributes is mandatory and cannot be null, though it can be empty.
     *
     * @param amService
     *         an {@code AmService}
     * @param ssoTokenExpression
     *         the expression giving the ssoToken
     * @param profileAttributes
     *         a {@code Set} of {@code String}s representing the profile attributes to retrieve.
     */
    public DeprecatedUserProfileFilter(final AmService amService,
                                       final Expression<String> ssoTokenExpression,
                                       final Set<String> profileAttributes) {
        // Reads go through the AM handler, wrapped by a filter that inserts the SSO token header
        // named by the AM cookie name, and target the users endpoint.
        this(ssoTokenExpression,
             profileAttributes,
             CrestHttp.newRequestHandler(Handlers.chainOf(amService.getHandler(),
                                       new InsertSsoTokenHeaderFilter(amService.getCookieName())),
                               amService.jsonUri(USERS_ENDPOINT)),
             amService.getSessionService());
    }

    /**
     * Lets tests pass their own profile handler and session service; unlike the other two
     * arguments, profileHandler is not null-checked.
     */
    @VisibleForTesting
    DeprecatedUserProfileFilter(final Expression<String> ssoTokenExpression,
                                final Set<String> profileAttributes,
                                final RequestHandler profileHandler,
                                final SessionService sessionService) {
        this.ssoTokenExpression = Reject.checkNotNull(ssoTokenExpression);
        this.profileAttributes = Reject.checkNotNull(profileAttributes);
        this.profileHandler = profileHandler;
        // Order matters: the session-info step must run before userProfileFilter, which needs the
        // SessionInfoContext and is the last filter before next.
        this.chain = Filters.chainOf(new SessionInfoFilter(sessionService, ssoTokenExpression),
                             this::userProfileFilter);
        // We need the username to be present, so let's just enforce it
        if (!this.profileAttributes.isEmpty()) {
            // Modifies the caller's set in place, so a non-empty set must be mutable. An empty set
            // stays empty and the read then requests no specific fields.
            this.profileAttributes.add("username");
        }
    }

    @Override
    public Promise<Response, NeverThrowsException> filter(Context context,
                                                         Request request,
                                                         Handler next) {
        // Every request goes through the chain fixed at construction; this class adds nothing
        // else.
        return chain.filter(context, request, next);
    }

    private Promise<Response, NeverThrowsException> userProfileFilter(final Context context,
                                                                      final Request request,
                                                                      final Handler next) {
        // Expressions are evaluated against the current context and request.
        Bindings bindings = Bindings.bindings(context, request);
        return ssoTokenExpression.evalAsync(bindings).thenAsync(ssoToken -> {
            String username =
                context.asContext(SessionInfoContext.class).getUsername();
            // Returns 400 without contacting AM or calling the next handler.
            if (username == null) {
                logger.error("User id could not be determined from session info");
                return Response.newResponsePromise(new Response(Status.BAD_REQUEST));
            }
            // The profile context wraps the incoming context, so downstream handlers still see the
            // session info. A ResourceException from the read is handled by resourceErrorResponse
            // rather than reaching next.
            return this.getUserProfile(context, ssoToken, username)
                       .thenAsync(userProfile -> next.handle(new UserProfileContext(context,
                                                                                    userProfile),
                                                             request),
                                  resourceErrorResponse);
        });
    }

    /**
     * Turns a profile read failure into a logged 500 response carrying the exception, so the
     * returned promise never fails.
     */
    private AsyncFunction<ResourceException, Response, NeverThrowsException> resourceErrorResponse =
            e -> {
                logger.error("An error occurred when accessing the user profile info.", e);
                return Response.newResponsePromise(Responses.newInternalServerError(e));
            };

    private Promise<UserProfile, ResourceException> getUserProfile(Context context,
                                                                   String ssoToken,
                                                                   String username) {

        // The token goes to the read in the context rather than in the read request itself.
        return profileHandler.handleRead(new InternalSsoTokenContext(context,
                                                                     ssoToken),
                                         userProfileRequest(username))
                             .then(response -> {
                                 // The whole JSON content becomes the profile. The trace log
                                 // prints every returned attribute.
                                 JsonValue result = response.getContent();
                                 logger.trace("User profile result for user {}: {}", username, result);
                                 return new UserProfile(result);
                             });
    }

    /**
     * For example, with attributes {"mail"} (grown to {"mail", "username"} by the constructor) and
     * username "user1", this builds a read of "user1" at version 3.0 with fields mail and
     * username.
     */
    private ReadRequest userProfileRequest(String username) {
        ReadRequest request = Requests.newReadRequest(username)
                .setResourceVersion(RESOURCE_VERSION_3_0);
        profileAttributes
                .forEach(attribute -> request.addField(attribute));
        return request;
    }

}
