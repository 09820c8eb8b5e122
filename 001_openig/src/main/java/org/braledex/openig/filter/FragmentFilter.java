/*
 * Keeps a URL #fragment, which browsers never send to the server, across a login redirect in three
 * request phases. On an ordinary request the filter hands an AuthRedirectContext downstream, and
 * if that context reports an impending redirect, it replaces the redirect response with an HTML
 * page whose script posts the browser's hash, the Base64 request path and the Base64 redirect
 * location to the capture endpoint. That POST is answered with a redirect to the login location
 * plus a cookie holding path and fragment. A later request carrying the cookie, whose path equals
 * the stored path, is redirected to the same URI with the fragment appended, and the cookie is
 * expired.
 */
package org.braledex.openig.filter;

import java.io.IOException;
import java.net.URI;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.http.header.ContentTypeHeader;
import org.braledex.http.header.GenericHeader;
import org.braledex.http.header.LocationHeader;
import org.braledex.http.header.SetCookieHeader;
import org.braledex.http.protocol.Cookie;
import org.braledex.http.protocol.Form;
import org.braledex.http.protocol.Header;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.RequestCookies;
import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Status;
import org.braledex.http.routing.UriRouterContext;
import org.braledex.json.JsonValue;
import org.braledex.json.JsonValueFunctions;
import org.braledex.openig.heap.GenericHeaplet;
import org.braledex.openig.heap.HeapException;
import org.braledex.openig.http.protocol.CookieBuilder;
import org.braledex.openig.http.protocol.ResponseUtils;
import org.braledex.openig.model.type.service.NoTypeInfo;
import org.braledex.services.context.Context;
import org.braledex.util.Closeables;
import org.braledex.util.Reject;
import org.braledex.util.Strings;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.encode.Base64;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;
import org.braledex.util.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filter to retain the #fragment of a URL across an authentication redirect. Introduces an endpoint for capturing
 * the fragment and appending it to the final redirect, so that the user is still directed to the expected location
 * after authentication is complete.
 */
public class FragmentFilter implements Filter {

    private static final Logger logger = LoggerFactory.getLogger(FragmentFilter.class);
    /**
     * Added to each response the filter builds itself (form page, login redirect, fragment
     * redirect), but not to the empty 400 responses.
     */
    private static final Header CACHE_CONTROL_NO_STORE = new GenericHeader("Cache-Control", "no-store");

    /**
     * These three names must stay equal to the hidden input names in FRAGMENT_FORM, since
     * generateLoginRedirect reads the posted form by them.
     */
    @VisibleForTesting
    static final String LOGIN_URI = "loginUri";

    @VisibleForTesting
    static final String ORIGINAL_URI_PATH = "originalUriPath";

    @VisibleForTesting
    static final String FRAGMENT = "fragment";

    /**
     * Filled by String.format with four values in order: form action (capture endpoint), Base64
     * original path, Base64 login URI, and the noscript button label. The script drops the leading
     * '#' and Base64-encodes the rest with btoa, so the posted fragment is Base64 and is decoded
     * in generateLoginRedirect; an absent hash posts an empty value.
     */
    private static final String FRAGMENT_FORM = "<!DOCTYPE html>\n"
                                                        + "<html>\n"
                                                        + "  <head>\n"
                                                        + "    <script type='text/javascript'>\n"
                                                        + "      function self_submit() {\n"
                                                        + "        document.getElementById('fragment_id')"
                                                        + ".value = btoa(window.location.hash.substring(1));\n"
                                                        + "        document.fragment_form.submit();\n"
                                                        + "      }\n"
                                                        + "    </script>\n"
                                                        + "  </head>\n"
                                                        + "  <body onload='javascript:self_submit();'>\n"
                                                        + "    <form id='pre_auth' name='fragment_form' "
                                                        + "action='%s' method='post'>\n"
                                                        + "      <input type='hidden' id='fragment_id' "
                                                        + "name='fragment'>\n"
                                                        + "      <input type='hidden' name='originalUriPath' "
                                                        + "value='%s'>\n"
                                                        + "      <input type='hidden' name='loginUri' value='%s'>\n"
                                                        + "      <noscript><input type='submit' "
                                                        + "value='%s'/></noscript>\n"
                                                        + "    </form>\n"
                                                        + "  </body>\n"
                                                        + "</html>\n";

    private static final String DEFAULT_FRAGMENT_COOKIE_NAME = "ig-fragment-cookie";
    private static final String DEFAULT_FRAGMENT_COOKIE_PATH = "/";
    /**
     * Parsed by JsonValueFunctions.duration() in builder when the cookie configuration has no
     * maxAge.
     */
    private static final String DEFAULT_FRAGMENT_MAX_AGE = "1 hour"; // TTL for fragment cookie
    private static final String NO_JAVASCRIPT_MESSAGE = "JavaScript is required for the fragment capture process";

    private final String fragmentCaptureEndpoint;
    private final String noJavaScriptMessage;
    /**
     * Produces the live fragment cookie and its expired variant, and supplies the name used to
     * look the cookie up.
     */
    private final ExtendedCookieBuilder cookieBuilder;

    /**
     * Constructs a {@code FragmentFilter}.
     *
     * @param fragmentCaptureEndpoint
     * the URI path of the endpoint that captures the fragment URL portion
     * @param noJavaScriptMessage
     * plain text message to deliver when script is disabled in client
     * @param cookieBuilder
     * a cookie builder for a fragment cookie to temporarily store the fragment data value for use in a redirect after
     * authentication completes
     */
    public FragmentFilter(String fragmentCaptureEndpoint, String noJavaScriptMessage,
            ExtendedCookieBuilder cookieBuilder) {
        // Null arguments fail here with NullPointerException rather than on the first request.
        this.fragmentCaptureEndpoint = Objects.requireNonNull(fragmentCaptureEndpoint);
        this.noJavaScriptMessage = Objects.requireNonNull(noJavaScriptMessage);
        this.cookieBuilder = Objects.requireNonNull(cookieBuilder);
    }

    @Override
    public Promise<Response, NeverThrowsException> filter(Context context, Request request, Handler next) {
        // Checked first so the capture POST is answered here and never reaches the downstream
        // handler.
        if (fragmentEndpointRequest(request)) {
            if (!fromSameHost(context, request)) {
                logger.error("Fragment capture request from another origin");
                return Promises.newResultPromise(ResponseUtils.newEmptyResponse(Status.BAD_REQUEST));
            }
            // The form body is parsed asynchronously; an IOException is turned into an unchecked
            // exception because the returned promise type declares NeverThrowsException.
            return request.getEntity().getFormAsync()
                    .then(this::generateLoginRedirect, FragmentFilter::rethrowAsUnchecked);
        }

        // While a decodable fragment cookie is present no AuthRedirectContext is created and
        // processResponse is not run, so a redirect raised downstream in that state is passed
        // through unchanged.
        Optional<FragmentCookieContent> fragmentCookie = findFragmentCookie(request.getCookies());
        if (fragmentCookie.isPresent()) {
            URI currentUri = context.asContext(UriRouterContext.class).getOriginalUri();
            if (equalsOriginalUriPath(currentUri.getPath(), fragmentCookie.get().originalUriPath)) {
                return generateFragmentRedirect(currentUri, fragmentCookie.get().fragment);
            }
            return next.handle(context, request);
        }

        // Reuse an existing AuthRedirectContext so that nested FragmentFilters share the same one.
        Context authRedirectAwareContext = context.as(AuthRedirectContext.class)
                .map(ignore -> context)
                .orElseGet(() -> new AuthRedirectContext(context));

        // processResponse reads the notification from the same context instance that went
        // downstream, which is why that instance, not the original context, is passed to it.
        return next.handle(authRedirectAwareContext, request)
                .then(response -> processResponse(authRedirectAwareContext, response));
    }

    /**
     * Whether we received a fragment capture request.
     */
    @VisibleForTesting
    boolean fragmentEndpointRequest(Request request) {
        // Both the exact path and the POST method must match; a GET to the endpoint falls through
        // to normal handling.
        return fragmentCaptureEndpoint.equals(request.getUri().getPath())
               && "POST".equals(request.getMethod());
    }

    /**
     * Whether the capture request comes from a page of this host: a browser sends the Origin of the page that posts,
     * so a page of another site cannot choose the login URI that the capture redirects to.
     */
    private static boolean fromSameHost(Context context, Request request) {
        // A request without an Origin header is accepted. Only hosts are compared,
        // case-insensitively, so scheme and port are ignored; an Origin of "null" has no host, the
        // comparison is false and the request gets 400.
        String origin = request.getHeaders().getFirst("Origin");
        return origin == null || context.asContext(UriRouterContext.class).getOriginalUri().getHost()
                                        .equalsIgnoreCase(URI.create(origin).getHost());
    }

    private Response processResponse(Context context, Response response) {
        if (context.asContext(AuthRedirectContext.class).isImpendingIgRedirectNotified()) {
            String originalUriPath = context.asContext(UriRouterContext.class).getOriginalUri().getPath();
            // The expired fragment cookie is sent with the form so that a cookie left from an
            // earlier capture cannot trigger a fragment redirect later.
            SetCookieHeader cookies = combineCookies(response, expiredFragmentCookie());
            logger.trace(
                    "Authentication redirect attempt intercepted. Capturing originalUriPath: {}" +
                            " and returning fragment capture form", originalUriPath);
            // The redirect's Location is the login URI that is carried through the form; the
            // response is closed because its body is replaced.
            String locationUri = LocationHeader.valueOf(response).getLocationUri();
            Closeables.closeSilently(response);
            return new Response(Status.OK)
                    .setEntity(String.format(FRAGMENT_FORM,
                                             fragmentCaptureEndpoint,
                                             Base64.encode(originalUriPath.getBytes()),
                                             Base64.encode(locationUri.getBytes()),
                                             noJavaScriptMessage))
                    .addHeaders(ContentTypeHeader.valueOf("text/html; charset=UTF-8"))
                    .addHeaders(CACHE_CONTROL_NO_STORE)
                    .addHeaders(cookies);
        } else {
            return response;
        }
    }

    @VisibleForTesting
    Response generateLoginRedirect(Form form) {
        // A failed check yields a 400 with no cookie and no redirect.
        if (!isFragmentFormValid(form)) {
            logger.error("Invalid fragment form");
            return ResponseUtils.newEmptyResponse(Status.BAD_REQUEST);
        }

        // getBytes and new String both use the platform default charset, so encoding and decoding
        // here and in processResponse match only while that charset is the same.
        String loginUri = new String(Base64.decode(form.getFirst(LOGIN_URI)));
        Response response = ResponseUtils.newRedirect(loginUri);
        String fragment = form.getFirst(FRAGMENT);
        // An empty fragment (the page had no hash) gives a plain redirect to the login URI with no
        // cookie, so no fragment redirect follows the login.
        if (!Strings.isNullOrEmpty(fragment)) {
            String decodedFragment = new String(Base64.decode(fragment));
            FragmentCookieContent cookieContent = new FragmentCookieContent(
                    new String(Base64.decode(form.getFirst(ORIGINAL_URI_PATH))),
                    decodedFragment);
            // The cookie carries the builder's max-age, so an unused capture is dropped by the
            // browser after that time.
            Cookie fragmentCookie = cookieBuilder.build().setValue(cookieContent.toEncodedString());
            response.addHeaders(new SetCookieHeader(Collections.singletonList(fragmentCookie)));
            logger.trace("Triggering redirect to original login URI : {}, captured fragment: {}",
                         loginUri, decodedFragment);
        } else {
            logger.trace("Captured fragment was empty, no extra processing required after login redirect.");
        }
        response.addHeaders(CACHE_CONTROL_NO_STORE);
        return response;
    }

    @VisibleForTesting
    Promise<Response, NeverThrowsException> generateFragmentRedirect(URI originalUri, String fragment) {
        // toASCIIString keeps the query, and the fragment text is appended unencoded after '#'.
        String fragmentUri = originalUri.toASCIIString() + "#" + fragment;
        logger.trace("Adding fragment: {} to original URI to get final redirect URI of: {}", fragment, fragmentUri);

        // Expiring the cookie in the same response makes the redirect happen once: the follow-up
        // request no longer carries it and reaches the downstream handler.
        Response response = ResponseUtils.newRedirect(fragmentUri)
                .addHeaders(expiredFragmentCookie())
                .addHeaders(CACHE_CONTROL_NO_STORE);
        return Promises.newResultPromise(response);
    }

    private boolean equalsOriginalUriPath(String currentUriPath, String originalUriPath) {
        // Exact string comparison, so "/app" and "/app/" do not match.
        boolean equalsOriginal = currentUriPath.equals(originalUriPath);
        if (!equalsOriginal) {
            logger.trace("The current URI path: {} does not match the original path captured the fragment cookie: {}",
                         currentUriPath, originalUriPath);
        }
        return equalsOriginal;
    }

    private boolean isFragmentFormValid(Form form) {
        // The fragment key must be present but its value may be empty; loginUri and
        // originalUriPath must be present and non-empty.
        boolean valid = form.containsKey(LOGIN_URI) && form.containsKey(FRAGMENT)
                        && form.containsKey(ORIGINAL_URI_PATH)
                        && !Strings.isNullOrEmpty(form.getFirst(LOGIN_URI))
                        && !Strings.isNullOrEmpty(form.getFirst(ORIGINAL_URI_PATH));
        if (!valid && logger.isTraceEnabled()) {
            logger.trace("Fragment form was not valid: {}", form.toFormString());
        }
        return valid;
    }

    private SetCookieHeader combineCookies(Response response, SetCookieHeader fragmentCookie) {
        // handle situation where the login redirect *may* have set a cookie of its own
        if (response.getHeaders().containsKey(SetCookieHeader.NAME)) {
            List<Cookie> cookies = new ArrayList<>(SetCookieHeader.valueOf(response).getCookies());
            cookies.addAll(fragmentCookie.getCookies());
            return new SetCookieHeader(cookies);
        } else {
            return fragmentCookie;
        }
    }

    private SetCookieHeader expiredFragmentCookie() {
        // Built by the same builder as the live cookie so its name and other attributes line up
        // with the stored one; both an epoch expiry and max-age 0 are set so the browser deletes
        // it.
        return new SetCookieHeader(Collections.singletonList(cookieBuilder.build().setExpires(Date.from(Instant.EPOCH))
                                                                                   .setMaxAge(0)));
    }

    @VisibleForTesting
    Optional<FragmentCookieContent> findFragmentCookie(RequestCookies requestCookies) {
        // Only the first cookie with the configured name is read; a missing or undecodable cookie
        // gives an empty Optional, and the request is handled as if no capture had happened.
        return Optional.ofNullable(requestCookies.get(cookieBuilder.getName()))
                .map(cookies -> cookies.get(0))
                .map(Cookie::getValue)
                .flatMap(FragmentCookieContent::fromEncodedString);
    }

    /**
     * Declared to return Response only so it fits the promise's exception-mapping function; it
     * always throws.
     */
    private static Response rethrowAsUnchecked(IOException e) {
        throw new IllegalStateException(e);
    }

    @VisibleForTesting
    static class FragmentCookieContent {

        /**
         * Example: path "/app" and fragment "tab=2" are stored as Base64 of "/app:::tab=2". A
         * fragment that itself contains ":::" splits into more than two parts and is rejected on
         * reading.
         */
        private static final String FRAGMENT_COOKIE_VALUE_SEPARATOR = ":::";
        final String originalUriPath;
        final String fragment;

        FragmentCookieContent(String originalUriPath, String fragment) {
            this.originalUriPath = Reject.checkNotBlank(originalUriPath);
            this.fragment = Reject.checkNotBlank(fragment);
        }

        static Optional<FragmentCookieContent> fromEncodedString(String encodedValue) {
            String[] values = new String(Base64.decode(encodedValue)).split(FRAGMENT_COOKIE_VALUE_SEPARATOR);
            // String.split drops trailing empty strings, so "/app:::" yields one element and is
            // rejected by the length check.
            if (values.length != 2 || Strings.isNullOrEmpty(values[0]) || Strings.isNullOrEmpty(values[1])) {
                logger.warn("The fragment cookie value of {} could not be decoded correctly.", encodedValue);
                return Optional.empty();
            } else {
                return Optional.of(new FragmentCookieContent(values[0], values[1]));
            }
        }

        String toEncodedString() {
            return Base64.encode((originalUriPath + FRAGMENT_COOKIE_VALUE_SEPARATOR + fragment).getBytes());
        }
    }

    @VisibleForTesting
    static final class ExtendedCookieBuilder {

        private final CookieBuilder cookieBuilder;
        /**
         * Held in whole seconds, the unit of the cookie Max-Age attribute.
         */
        private final int maxAge;

        ExtendedCookieBuilder(CookieBuilder cookieBuilder, Duration maxAge) {
            this.cookieBuilder = cookieBuilder;
            // Any fraction of a second is dropped by the conversion to seconds.
            this.maxAge = (int) maxAge.to(TimeUnit.SECONDS);
        }

        Cookie build() {
            // expiredFragmentCookie later overrides this max-age with 0.
            return cookieBuilder.build().setMaxAge(maxAge);
        }

        String getName() {
            return cookieBuilder.getName();
        }
    }

    /**
     * Creates and initializes a fragment filter in a heap environment.
     */
    @NoTypeInfo
    public static class Heaplet extends GenericHeaplet {
        @Override
        public Object create() throws HeapException {
            // The endpoint value is required and is checked by the fragmentCaptureEndpoint method
            // below before the filter is built.
            String fragmentCaptureEndpoint = fragmentCaptureEndpoint(config.get("fragmentCaptureEndpoint")
                                                                              .as(evaluatedWithHeapProperties())
                                                                              .required()
                                                                              .asString());
            String noJavaScriptMessage = config.get("noJavaScriptMessage")
                                               .as(evaluatedWithHeapProperties())
                                               .defaultTo(NO_JAVASCRIPT_MESSAGE)
                                               .asString();
            // Cookie name and path fall back to the defaults in builder when the cookie
            // configuration does not set them.
            ExtendedCookieBuilder cookieBuilder = config.get("cookie")
                                                        .as(evaluatedWithHeapProperties())
                                                        .as(value -> FragmentFilter.builder(value));
            return new FragmentFilter(fragmentCaptureEndpoint, noJavaScriptMessage, cookieBuilder);
        }

        private String fragmentCaptureEndpoint(final String fragmentCaptureEndpoint) throws HeapException {
            if (!fragmentCaptureEndpoint.startsWith("/")) {
                throw new HeapException("The fragmentCaptureEndpoint is not a valid path. It must start with a '/'.");
            }
            // The value must equal its own parsed path. Example: "/capture?x=1" parses to
            // "/capture" and is rejected with that suggestion, and "/a%20b" decodes to "/a b" and
            // is rejected too.
            final String validEndpoint = URI.create(fragmentCaptureEndpoint).getPath();
            if (!fragmentCaptureEndpoint.equals(validEndpoint)) {
                throw new HeapException("The fragmentCaptureEndpoint is not a valid path."
                                                + " Use '" + validEndpoint + "' instead");
            }
            return fragmentCaptureEndpoint;
        }
    }

    @VisibleForTesting
    static ExtendedCookieBuilder builder(final JsonValue cookieConfig) {
        // maxAge defaults to one hour when the cookie configuration does not set it.
        return new ExtendedCookieBuilder(CookieBuilder.builder(cookieConfig, DEFAULT_FRAGMENT_COOKIE_NAME,
                                                               DEFAULT_FRAGMENT_COOKIE_PATH),
                                         cookieConfig.get("maxAge")
                                                     .defaultTo(DEFAULT_FRAGMENT_MAX_AGE)
                                                     .as(JsonValueFunctions.duration()));
    }
}
