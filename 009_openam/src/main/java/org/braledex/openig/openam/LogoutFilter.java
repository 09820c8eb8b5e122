package org.braledex.openig.openam;

import java.util.Collections;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiFunction;

import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.http.header.SetCookieHeader;
import org.braledex.http.protocol.Cookie;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.openig.http.protocol.ResponseUtils;
import org.braledex.openig.tools.session.SessionService;
import org.braledex.services.context.Context;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link Filter} to logout from AM and forward the flow to a logout page.
 */
class LogoutFilter implements Filter {

    private static final Logger logger = LoggerFactory.getLogger(LogoutFilter.class);
    private final SessionService sessionService;
    private final BiFunction<Context, Request, Optional<String>> ssoTokenFunction;
    private final BiFunction<Context, Request, Optional<Cookie>> cookieFunction;
    private final Filter logoutPage;

    /**
     * Creates a new OpenAM session post logout filter handler.
     *  @param sessionService
     *            the session service to ease the logout request.
     * @param ssoTokenFunction
     *            to obtain the SSOToken.
     * @param cookieFunction
     *            to obtain the Cookie to be deleted.
     * @param defaultLogoutLandingPage
     *            Page to redirect to when no logout page is defined.
     */
    LogoutFilter(final SessionService sessionService,
                        final BiFunction<Context, Request, Optional<String>> ssoTokenFunction,
                        final BiFunction<Context, Request, Optional<Cookie>> cookieFunction,
                        final String defaultLogoutLandingPage) {
        // With a landing page, the response is a redirect to it and next is never called.
        this(sessionService,
                ssoTokenFunction,
                cookieFunction,
                (c, r, n) -> ResponseUtils.newRedirectAsync(defaultLogoutLandingPage));
    }

    /**
     * Creates a new OpenAM session post logout filter handler. The resulting handler
     * is not associated to a logout page and forwards the execution of the whole flow
     * to the next handler in the chain.
     *  @param sessionService
     *            the session service to ease the logout request.
     * @param ssoTokenFunction
     *            to obtain the SSOToken.
     * @param cookieFunction
     *            to obtain the Cookie to be deleted.
     */
    LogoutFilter(final SessionService sessionService,
                        final BiFunction<Context, Request, Optional<String>> ssoTokenFunction,
                        final BiFunction<Context, Request, Optional<Cookie>> cookieFunction) {
        // Without a landing page, the flow continues to next and the cookie is cleared on next's
        // response.
        this(sessionService,
                ssoTokenFunction,
                cookieFunction,
                (c, r, n) -> n.handle(c, r));
    }

    /**
     * Creates a new OpenAM session post logout filter handler.
     *
     * @param sessionService
     *            the session service to ease the logout request.
     * @param ssoTokenFunction
     *            to obtain the SSOToken.
     * @param cookieFunction
     *            to obtain the Cookie to be deleted.
     * @param logoutFilter
     *            {@link Filter} responsible for the logout scenario. Called by this filter after the logout
     *            operation and cookie management.
     */
    private LogoutFilter(final SessionService sessionService,
                        final BiFunction<Context, Request, Optional<String>> ssoTokenFunction,
                        final BiFunction<Context, Request, Optional<Cookie>> cookieFunction,
                        final Filter logoutFilter) {
        // All four collaborators are mandatory.
        this.sessionService = Objects.requireNonNull(sessionService);
        this.ssoTokenFunction = Objects.requireNonNull(ssoTokenFunction);
        this.cookieFunction = Objects.requireNonNull(cookieFunction);
        this.logoutPage = Objects.requireNonNull(logoutFilter);
    }

    @Override
    public Promise<Response, NeverThrowsException> filter(final Context context,
                                                          final Request request,
                                                          final Handler next) {
       // With no token there is no AM logout call, but the landing flow and cookie handling still
       // run.
       Optional<String> token = ssoTokenFunction.apply(context, request);
        if (token.isPresent()) {
            // Success and failure of the AM logout take the same path. The user still reaches the
            // logout page and the cookie is still set when AM logout fails.
            return sessionService.logout(context, token.get())
                    .thenAsync(ignored -> forwardAndClear(context, request, next),
                            e -> forwardAndClear(context, request, next));
        }
        return forwardAndClear(context, request, next);
    }


    /**
     * Execute the logout landing page and remove the cookie related to the
     * authentication token.
     */
    private Promise<Response, NeverThrowsException> forwardAndClear(Context context,
                                                                    Request request,
                                                                    Handler next) {
        // The cookie is added after the logout page or next has produced its response, so it is
        // attached to whatever response comes back, including a redirect.
        return logoutPage.filter(context, request, next)
            .thenOnResult(response -> addCookie(context, request, response));
    }

    private void addCookie(Context context, Request request, Response response) {
        // The cookie function is evaluated only at this point. An empty result leaves the response
        // without an added Set-Cookie header.
        cookieFunction.apply(context, request).ifPresent(cookie -> {
            logger.debug("Adding cookie {}", cookie.getName());
            // The header is added, not put, so Set-Cookie headers already on the response are
            // kept.
            response.getHeaders().add(new SetCookieHeader(Collections.singletonList(cookie)));
        });
    }
}
