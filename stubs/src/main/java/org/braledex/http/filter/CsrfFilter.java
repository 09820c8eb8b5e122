// Stand-in for the outside HTTP library: a filter against cross-site request forgery.
package org.braledex.http.filter;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Set;

import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.http.header.SetCookieHeader;
import org.braledex.http.protocol.Cookie;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Status;
import org.braledex.services.context.Context;
import org.braledex.util.encode.Base64url;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Protects against cross-site request forgery. The token of a client is derived from the value of its session
 * cookie (SHA-256, base64url); a request carrying that cookie must send the token in the token header, or it is
 * handed to the failure handler. Responses carry the token of the current cookie (the one the response sets, or
 * the one the request sent) in the token header, for the client to send back.
 */
public final class CsrfFilter implements Filter {

    private static final Logger logger = LoggerFactory.getLogger(CsrfFilter.class);

    private static final Set<String> SAFE_METHODS = Set.of("GET", "HEAD", "OPTIONS");

    private final String cookieName;
    private final String headerName;
    private final boolean excludeSafeMethods;
    private final Handler failureHandler;

    private CsrfFilter(final Builder builder) {
        this.cookieName = builder.cookieName;
        this.headerName = builder.headerName;
        this.excludeSafeMethods = builder.excludeSafeMethods;
        this.failureHandler = builder.failureHandler;
    }

    @Override
    public Promise<Response, NeverThrowsException> filter(final Context context, final Request request,
            final Handler next) {
        final List<Cookie> cookies = request.getCookies().get(cookieName);
        final String cookieValue = cookies == null || cookies.isEmpty() ? null : cookies.get(0).getValue();
        if (cookieValue != null && !(excludeSafeMethods && SAFE_METHODS.contains(request.getMethod()))) {
            final String expected = token(cookieValue);
            final String actual = request.getHeaders().getFirst(headerName);
            if (actual == null || !MessageDigest.isEqual(expected.getBytes(StandardCharsets.US_ASCII),
                    actual.getBytes(StandardCharsets.US_ASCII))) {
                logger.debug("Missing or wrong CSRF token in header {}", headerName);
                return failureHandler.handle(context, request);
            }
        }
        return next.handle(context, request).then(response -> {
            final String value = SetCookieHeader.valueOf(response).getCookies().stream()
                    .filter(cookie -> cookieName.equals(cookie.getName()))
                    .map(Cookie::getValue)
                    .findFirst()
                    .orElse(cookieValue);
            if (value != null && !value.isEmpty()) {
                response.getHeaders().put(headerName, token(value));
            }
            return response;
        });
    }

    private static String token(final String cookieValue) {
        try {
            return Base64url.encode(MessageDigest.getInstance("SHA-256")
                    .digest(cookieValue.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Builds CSRF filters. */
    public static final class Builder {

        private final String cookieName;
        private String headerName = "X-CSRF-Token";
        private boolean excludeSafeMethods;
        private Handler failureHandler = (context, request) -> Response.newResponsePromise(
                new Response(Status.FORBIDDEN));

        Builder(final String cookieName) {
            this.cookieName = cookieName;
        }

        /**
         * Sets the header carrying the token.
         *
         * @param headerName the header name
         * @return this builder
         */
        public Builder tokenHeader(final String headerName) {
            this.headerName = headerName;
            return this;
        }

        /**
         * Lets the safe methods (GET, HEAD, OPTIONS) through without a token.
         *
         * @return this builder
         */
        public Builder excludeSafeMethods() {
            this.excludeSafeMethods = true;
            return this;
        }

        /**
         * Sets the handler of requests without a valid token (by default, an empty 403).
         *
         * @param failureHandler the handler
         * @return this builder
         */
        public Builder failureHandler(final Handler failureHandler) {
            this.failureHandler = failureHandler;
            return this;
        }

        /**
         * Builds the filter.
         *
         * @return the filter
         */
        public CsrfFilter build() {
            return new CsrfFilter(this);
        }
    }
}
