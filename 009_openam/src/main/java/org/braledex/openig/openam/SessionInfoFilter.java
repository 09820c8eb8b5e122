package org.braledex.openig.openam;

import static org.braledex.openig.el.Bindings.bindings;
import static org.braledex.openig.http.protocol.ResponseUtils.newIllegalStateExceptionPromise;

import java.util.Objects;

import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.openig.el.Expression;
import org.braledex.openig.tools.session.SessionService;
import org.braledex.services.context.Context;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/**
 * Looks up the AM session of the SSO token that an expression gives, and calls the next handler with a
 * {@link SessionInfoContext} holding it (holding nothing when the token is {@code null} or AM knows no session
 * for it). A failure to reach AM fails the response promise.
 */
public class SessionInfoFilter implements Filter {

    private final SessionService sessionService;
    private final Expression<String> ssoToken;

    /**
     * Creates a new filter.
     *
     * @param sessionService the AM session service
     * @param ssoToken the expression giving the SSO token of the request
     */
    public SessionInfoFilter(final SessionService sessionService, final Expression<String> ssoToken) {
        this.sessionService = Objects.requireNonNull(sessionService);
        this.ssoToken = Objects.requireNonNull(ssoToken);
    }

    @Override
    public Promise<Response, NeverThrowsException> filter(final Context context,
                                                          final Request request,
                                                          final Handler next) {
        return ssoToken.evalAsync(bindings(context, request)).thenAsync(token -> {
            if (token == null) {
                return next.handle(new SessionInfoContext(context, null), request);
            }
            return sessionService.getSessionInfo(context, token)
                                 .thenAsync(info -> next.handle(new SessionInfoContext(context, info.orElse(null)),
                                                                request),
                                            e -> newIllegalStateExceptionPromise(e));
        });
    }
}
