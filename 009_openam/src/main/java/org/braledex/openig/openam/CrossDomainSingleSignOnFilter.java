/*
 * Implements cross-domain single sign-on as an HTTP filter. It runs an OAuth2 authorization round
 * trip with AM and then guards requests using the resulting signed token, which is kept in a
 * cookie. filter picks one path: a request with the cookie goes to the logout filter or
 * ProtectedResourceFilter; a request without it goes to the logout filter, to
 * OAuth2AuthorizeCallbackHandler when its path is the redirect endpoint, or to
 * OAuth2AuthorizeHandler. The authorize handler stores a random state mapped to a nonce and
 * landing page in the HTTP session, which the callback handler consumes to validate the posted
 * id_token. The token string reaches the protected-resource and logout code through a request
 * attribute that is removed once the chosen branch completes.
 */
package org.braledex.openig.openam;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Clock;
import java.time.Instant;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.http.header.ContentTypeHeader;
import org.braledex.http.header.SetCookieHeader;
import org.braledex.http.protocol.Cookie;
import org.braledex.http.protocol.Form;
import org.braledex.http.protocol.Header;
import org.braledex.http.protocol.Headers;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.RequestCookies;
import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Status;
import org.braledex.http.routing.UriRouterContext;
import org.braledex.http.session.Session;
import org.braledex.http.session.SessionContext;
import org.braledex.http.util.Uris;
import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.jose.jws.SignedJwt;
import org.braledex.json.jose.jws.SigningManager;
import org.braledex.json.jose.jwt.Jwt;
import org.braledex.json.jose.jwt.JwtClaimsSet;
import org.braledex.openig.el.Bindings;
import org.braledex.openig.el.Expression;
import org.braledex.openig.filter.AuthRedirectContext;
import org.braledex.openig.heap.GenericHeaplet;
import org.braledex.openig.heap.HeapException;
import org.braledex.openig.http.protocol.CookieBuilder;
import org.braledex.openig.http.protocol.ResponseUtils;
import org.braledex.openig.model.type.service.NoTypeInfo;
import org.braledex.openig.secrets.JwkSetSecretStoreHeaplet;
import org.braledex.openig.secrets.SecretsProviderHeaplet;
import org.braledex.openig.tools.JwtUtil;
import org.braledex.openig.tools.am.AmService;
import org.braledex.openig.tools.am.Version;
import org.braledex.openig.tools.jwt.validation.Constraints;
import org.braledex.openig.tools.jwt.validation.JwsSignatureVerifier;
import org.braledex.openig.tools.jwt.validation.JwtValidator;
import org.braledex.openig.tools.jwt.validation.JwtValidatorResult;
import org.braledex.openig.tools.jwt.validation.Result;
import org.braledex.openig.tools.jwt.validation.ValidatorConstraintContext;
import org.braledex.openig.tools.jwt.validation.Violation;
import org.braledex.openig.tools.session.SessionInfo;
import org.braledex.openig.tools.session.SessionService;
import org.braledex.openig.util.JsonValues;
import org.braledex.openig.util.Randoms;
import org.braledex.openig.util.Randoms.UrlFriendlyRandomStringGenerator;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.SecretStore;
import org.braledex.secrets.SecretsProvider;
import org.braledex.secrets.jwkset.JwkSetSecretStore;
import org.braledex.secrets.keys.VerificationKey;
import org.braledex.services.context.AttributesContext;
import org.braledex.services.context.Context;
import org.braledex.util.AsyncFunction;
import org.braledex.util.LambdaExceptionUtils;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles AM Cross-Domain single sign-on using OAuth2. It also supports the following:
 * <ul>
 * <li>{@link SessionInfo} enrichment in downstream handler contexts</li>
 * <li>Failure handlers for configurable responses to authentication or authorization failures</li>
 * <li>A configurable logout expression to determine logout requests</li>
 * </ul>
 */
public class CrossDomainSingleSignOnFilter implements Filter {

    /**
     * Pointer to the claim holding the AM SSO token; ProtectedResourceFilter and ssoToken read the
     * session token out of the CDSSO JWT through it.
     */
    static final JsonPointer PTR_BRALEDEX_SSOTOKEN = new JsonPointer("/braledex/ssotoken");
    static final JsonPointer PTR_BRALEDEX_SUID = new JsonPointer("/braledex/suid");
    /**
     * Descriptions placed in CdSsoFailureContext when a request is rejected; failure handlers
     * receive them next to an OAuth2-style error code such as invalid_request, invalid_token or
     * server_error.
     */
    static final String D_INVALID_CALLBACK = "Invalid request on redirect endpoint";
    static final String D_INVALID_REDIRECT_URI = "Invalid redirect URI";
    static final String D_INVALID_TOKEN = "The supplied token is invalid";
    static final String D_INVALID_URI = "The requested URI is invalid";
    static final String D_TOKEN_NOT_FOUND = "Token not found";
    /**
     * Used as the authorize query parameter, as the name of the nonce claim checked in the token,
     * and as the key of the nonce inside the session entry stored per state.
     */
    static final String NONCE_KEY = "nonce";
    /**
     * Key under which the session entry keeps the URI to send the user back to after a successful
     * callback.
     */
    static final String LANDING_PAGE_KEY = "landing_page";
    /**
     * Name of the random value sent to AM and expected back in the posted form; its value is also
     * the session key of the pending authorization.
     */
    static final String STATE = "state";

    /**
     * Request attribute key that carries the raw CDSSO token from handleHasToken to
     * ProtectedResourceFilter and to ssoToken during logout; it is present only while that branch
     * runs.
     */
    static final String ATTRIBUTE_JWT = "org.braledex.openig.openam." + "CrossDomainSingleSignOnFilter.JWT";

    private static final Logger logger = LoggerFactory.getLogger(CrossDomainSingleSignOnFilter.class);
    /**
     * Cookie name and path that Heaplet uses when the authCookie configuration does not supply
     * them.
     */
    private static final String IG_DEFAULT_AUTH_COOKIE_NAME = "ig-token-cookie";
    private static final String IG_DEFAULT_AUTH_PATH = "/";
    /**
     * Path appended to the AM OAuth2 base URI to build the authorization request.
     */
    private static final String AM_OAUTH2_AUTHORIZE_ENDPOINT = "/authorize";
    /**
     * Serves as both the response_type requested from AM and the name of the form field from which
     * the callback reads the token.
     */
    private static final String FORM_PARAMETER_DEFAULT_AM_AUTH_JWT = "id_token";
    /**
     * Query parameter name added to the landing page before authorization; null switches off the
     * loop guard in handleHasToken and handleAuth.
     */
    private final String redirectionMarker;
    /**
     * Path compared exactly against request paths to detect the callback, and the basis of the
     * redirect_uri sent to AM.
     */
    private final String redirectEndpoint;
    /**
     * Builds the CDSSO cookie; its name is what filter looks for in incoming requests.
     */
    private final CookieBuilder cookieBuilder;

    /**
     * Sub-handlers built once per filter: auth starts authorization, redirect handles AM's
     * callback, resource guards requests carrying the cookie, and logout handles requests matched
     * by the logout expression.
     */
    private final Handler auth;
    private final Handler redirect;
    private final Filter resource;
    private final Filter logout;
    /**
     * Evaluated before any other routing decision; a true result sends the request to logout
     * whether or not the cookie is present.
     */
    private final AsyncFunction<Bindings, Boolean, NeverThrowsException> matchLogoutExpression;

    /**
     * Builds the real collaborators from configuration; the same failure handler and cookie
     * builder are shared by the authorize, callback and resource parts, so failures and cookies
     * are produced alike on every path.
     */
    CrossDomainSingleSignOnFilter(AmService amService,
                                  String clientId,
                                  String redirectEndpoint,
                                  CookieBuilder cookieBuilder,
                                  UrlFriendlyRandomStringGenerator randomGenerator,
                                  JwsSignatureVerifier verifier,
                                  Clock clock,
                                  Handler failureHandler,
                                  Expression<Boolean> logoutExpression,
                                  String defaultLogoutLandingPage,
                                  String authnService,
                                  String redirectionMarker) {

        this.redirectEndpoint = Objects.requireNonNull(redirectEndpoint);
        this.cookieBuilder = Objects.requireNonNull(cookieBuilder);
        // auth must exist before ProtectedResourceFilter is built, because that filter re-enters
        // authorization through it when AM no longer knows the session.
        auth = new OAuth2AuthorizeHandler(amService,
                                          clientId,
                                          cookieBuilder,
                                          randomGenerator,
                                          redirectEndpoint,
                                          authnService,
                                          failureHandler);
        redirect = new OAuth2AuthorizeCallbackHandler(cookieBuilder,
                                                      clientId,
                                                      verifier,
                                                      clock,
                                                      failureHandler);
        // One session service from AmService is shared by the resource check and logout, so both
        // look up sessions in the same place.
        SessionService sessionService = amService.getSessionService();
        resource = new ProtectedResourceFilter(sessionService,
                                               auth,
                                               cookieBuilder,
                                               redirectEndpoint,
                                               failureHandler,
                                               redirectionMarker,
                                               clock,
                                               verifier);

        // LogoutFilter gets method references rather than values, so it can read the current
        // request's SSO token claim and build an expiring cookie at logout time; the landing page
        // is passed only when one is configured.
        logout = defaultLogoutLandingPage != null
                ? new LogoutFilter(sessionService, this::ssoToken, this::cdssoCookie, defaultLogoutLandingPage)
                : new LogoutFilter(sessionService, this::ssoToken, this::cdssoCookie);
        // A missing expression becomes a function that always yields false, so logout is never
        // matched and requests fall through to the other paths.
        matchLogoutExpression = toFunction(logoutExpression);
        this.redirectionMarker = redirectionMarker;
    }

    /**
     * Takes prebuilt collaborators directly, without null checks, so tests can replace any branch.
     */
    @VisibleForTesting
    CrossDomainSingleSignOnFilter(String redirectEndpoint,
                                  CookieBuilder cookieBuilder,
                                  Handler auth,
                                  Handler redirect,
                                  Filter resource,
                                  Filter logout,
                                  Expression<Boolean> logoutExpression,
                                  String redirectionMarker) {

        this.redirectEndpoint = redirectEndpoint;
        this.cookieBuilder = cookieBuilder;
        this.auth = auth;
        this.redirect = redirect;
        this.resource = resource;
        this.logout = logout;
        this.matchLogoutExpression = toFunction(logoutExpression);
        this.redirectionMarker = redirectionMarker;
    }

    /**
     * Turns the optional logout expression into one async predicate, so handleHasToken and
     * handleNoToken can chain on it without null checks.
     */
    private static AsyncFunction<Bindings, Boolean, NeverThrowsException> toFunction(Expression<Boolean> expr) {
        return expr == null ? bindings -> Promises.newResultPromise(false) : expr::evalAsync;
    }

    @Override
    public Promise<Response, NeverThrowsException> filter(Context context, Request request, Handler next) {
        // Only the cookie's presence picks the branch here; whether the token is valid is decided
        // later by ProtectedResourceFilter.
        Optional<String> cdssoToken = JwtUtil.getCookieJwt(request, cookieBuilder.getName());
        return cdssoToken.map(token -> handleHasToken(context, request, next, token))
                         .orElseGet(() -> handleNoToken(context, request, next));
    }

    /**
     * Supplies the SSO token to LogoutFilter. It is empty when the attribute is missing, which is
     * the case when logout is matched without a CDSSO cookie, or when the token has no
     * braledex/ssotoken claim. The signature is not checked here.
     */
    private Optional<String> ssoToken(Context context, Request request) {
        String cdssoToken = (String) context.asContext(AttributesContext.class)
                                            .getAttributes()
                                            .get(ATTRIBUTE_JWT);
        return Optional.ofNullable(cdssoToken)
                       .flatMap(token -> JwtUtil.getValue(JwtUtil.reconstructJwt(token, SignedJwt.class)
                                                                 .getClaimsSet(),
                                                          PTR_BRALEDEX_SSOTOKEN));
    }

    /**
     * Returns an expiring CDSSO cookie only when the request actually sent one, so logout emits no
     * Set-Cookie for a cookie that is not there.
     */
    private Optional<Cookie> cdssoCookie(Context context, Request request) {
        return expiryCookieIfCdssoTokenPresent(context, request, cookieBuilder);
    }

    /**
     * Sends a request carrying the CDSSO cookie to logout or to the protected-resource check,
     * exposing the token to them through the request attributes.
     */
    private Promise<Response, NeverThrowsException> handleHasToken(Context context,
                                                                   Request request,
                                                                   Handler next,
                                                                   String cdssoToken) {
        Form form = request.getQueryParams();
        // The marker matters only on the first request after the callback. Removing it and
        // rewriting the query lets downstream handlers and any later redirect see the URI the user
        // asked for, for example /page?x=1 rather than /page?x=1&_ig=true.
        if (redirectionMarker != null && form.containsKey(redirectionMarker)) {
            form.remove(redirectionMarker);
            form.toRequestQuery(request);
        }
        Map<String, Object> attributes = context.asContext(AttributesContext.class)
                                                .getAttributes();
        // Must be set before the logout or resource filter runs, since both read the token from
        // here rather than from the cookie.
        attributes.put(ATTRIBUTE_JWT, cdssoToken);
        // thenAlways removes the attribute once the chosen branch has produced its response, so
        // the token does not stay in the shared attributes after this filter completes.
        return matchLogoutExpression.apply(Bindings.bindings(context, request))
                                    .thenAsync(matches -> Boolean.TRUE.equals(matches)
                                            ? logout.filter(context, request, next)
                                            : resource.filter(context, request, next))
                                    .thenAlways(() -> attributes.remove(ATTRIBUTE_JWT));
    }

    /**
     * Without a cookie, logout is still checked first, then the callback path; every other request
     * starts authorization.
     */
    private Promise<Response, NeverThrowsException> handleNoToken(Context context,
                                                                  Request request,
                                                                  Handler next) {
        return matchLogoutExpression.apply(Bindings.bindings(context, request))
                                    .thenAsync(matchesLogout -> {
                                        if (Boolean.TRUE.equals(matchesLogout)) {
                                            return logout.filter(context, request, next);
                                        } else if (matchesCdssoRedirectEndpoint(request)) {
                                            return redirect.handle(context, request);
                                        } else {
                                            return handleAuth(context, request, auth, redirectionMarker);
                                        }
                                    });
    }

    private boolean matchesCdssoRedirectEndpoint(Request request) {
        // Exact string comparison with no normalisation. With redirectEndpoint /cdsso/redirect, a
        // request for /cdsso/redirect/ is not treated as the callback and starts a new
        // authorization instead.
        boolean matches = redirectEndpoint.equals(request.getUri().getPath());
        if (!matches && logger.isTraceEnabled()) {
            logger.trace("The request path '{}' does not match the redirectEndpoint '{}'",
                         request.getUri().getPath(), redirectEndpoint);
        }
        return matches;
    }

    /**
     * Rebases the configured redirect endpoint onto the original request URI from the router
     * context, so AM posts back to the URI the client used. A malformed endpoint throws
     * URISyntaxException, which the authorize handler reports as server_error.
     */
    private static URI cdssoRedirectUri(Context context, String cdssoRedirectEndpoint) throws URISyntaxException {
        URI originalUri = context.asContext(UriRouterContext.class)
                                 .getOriginalUri();
        return Uris.rebase(new URI(cdssoRedirectEndpoint), originalUri);
    }

    /**
     * Builds a redirect response to uri and adds one Set-Cookie header for all given cookies; null
     * or an empty list means no cookie header is added.
     */
    private static Promise<Response, NeverThrowsException> httpRedirect(String uri, List<Cookie> cookies) {
        Response response = ResponseUtils.newRedirect(uri);
        addCdssoJwtCookie(response.getHeaders(), cookies);

        if (logger.isDebugEnabled()) {
            logger.debug("httpRedirect: response.uri={}, response.cookies.name={}", uri,
                         (cookies != null
                                 ? cookies.stream()
                                          .map(Cookie::getName)
                                          .collect(Collectors.toList())
                                 : null));
        }

        return Response.newResponsePromise(response);
    }

    private static void addCdssoJwtCookie(Headers responseHeaders, List<Cookie> cookies) {
        if (!(null == cookies || cookies.isEmpty())) {
            responseHeaders.add(new SetCookieHeader(cookies));
        }
    }

    /**
     * Each call builds a new cookie from the configured settings. Without a configured domain, the
     * cookie is scoped to the host of the given URI: the landing page on login, or the original
     * request URI on expiry.
     */
    private static Cookie cdssoJwtCookie(String value, URI uri, CookieBuilder cookieBuilder) {
        Cookie cdssoTokenCookie = cookieBuilder.build()
                                               .setValue(value);

        // If the domain is not explicitly set, then set it as the hostname portion of the given URI.
        if (cdssoTokenCookie.getDomain() == null) {
            cdssoTokenCookie.setDomain(uri.getHost());
        }
        return cdssoTokenCookie;
    }

    /**
     * Returns an expired copy of the CDSSO cookie only if the request carries a cookie under the
     * configured name; the authorize handler and logout use it to clear a stale token.
     */
    private static Optional<Cookie> expiryCookieIfCdssoTokenPresent(Context context,
                                                                    Request request,
                                                                    CookieBuilder cookieBuilder) {
        RequestCookies cookies = Objects.requireNonNull(request).getCookies();
        List<Cookie> httpCookies = cookies.get(cookieBuilder.getName());
        if (httpCookies != null && !httpCookies.isEmpty()) {
            URI uri = context.asContext(UriRouterContext.class)
                             .getOriginalUri();
            return Optional.of(expiredCdssoJwtCookie(uri, cookieBuilder));
        }
        return Optional.empty();
    }

    private static Cookie expiredCdssoJwtCookie(URI uri, CookieBuilder cookieBuilder) {
        // A null value plus an expiry at the epoch makes the browser drop the cookie. Reusing
        // cdssoJwtCookie keeps the name, path and domain equal to those of the cookie being
        // replaced.
        return cdssoJwtCookie(null, uri, cookieBuilder).setExpires(Date.from(Instant.EPOCH));
    }

    private static Promise<Response, NeverThrowsException> handleAuth(Context context,
                                                                      Request request,
                                                                      Handler auth,
                                                                      String redirectionMarker) {
        // A marker in the query means the user already completed a round trip with AM, yet the
        // cookie did not come back, for example because the browser did not return it. Answering
        // 400 here stops an endless authorize loop.
        if (redirectionMarker != null && request.getQueryParams().containsKey(redirectionMarker)) {
            logger.warn("Final CDSSO redirect request should carry the AM session token, "
                                + "but it has not been found.");
            return Response.newResponsePromise(new Response(Status.BAD_REQUEST));
        }
        URI originalUriFromContext = context.asContext(UriRouterContext.class)
                                            .getOriginalUri();
        // The marker is added to the URI that becomes the landing page, so the callback sends the
        // user back with it and handleHasToken can strip it once the cookie arrives.
        URI originalUri = redirectionMarker == null
                ? originalUriFromContext
                : injectRedirectionMarker(redirectionMarker, originalUriFromContext);
        // An AuthRedirectContext, when present, is told of the redirect and may replace the URI;
        // otherwise the marked URI is used as it is.
        URI finalUri = context.as(AuthRedirectContext.class)
                              .map(authCtx -> authCtx.notifyImpendingIgRedirectAndUpdateUri(originalUri))
                              .orElse(originalUri);
        // auth reads the landing page from the router context's original URI, so the updated URI
        // is placed into a new context rather than passed as an argument.
        return auth.handle(UriRouterContext.uriRouterContext(context).originalUri(finalUri).build(), request);
    }

    private static URI injectRedirectionMarker(String redirectionMarker, URI uri) {
        // Adds marker=true to the query; with marker _ig, a request for /page?x=1 gains _ig=true.
        Form marker = new Form();
        marker.putSingle(redirectionMarker, "true");
        return Uris.appendQuery(uri, marker);
    }

    private static void logViolations(JwtValidatorResult report) {
        // Builds the text only when debug logging is on. For violations A and B, the text is a
        // line break, A, a line break, then " * B".
        if (logger.isDebugEnabled()) {
            logger.debug("CDSSO Token is invalid because of the following violations: {}",
                         report.getViolations()
                                    .stream()
                                    .map(Violation::description)
                                    .collect(Collectors.joining("\n * ", "\n", "")));
        }
    }

    /**
     * Redirects to the AM OAuth2 authorize endpoint, keeping the generated state and nonce
     * together with the original landing page in the session.
     */
    static class OAuth2AuthorizeHandler implements Handler {

        private final AmService amService;
        private final String clientId;
        private final CookieBuilder cookieBuilder;
        private final UrlFriendlyRandomStringGenerator randomGenerator;
        private final String cdssoRedirectEndpoint;
        private final Handler failureHandler;
        /**
         * Optional claims parameter; only the eight-argument constructor sets it, and the
         * seven-argument one passes null, so no claims parameter is sent.
         */
        private final String conditionAdviceClaims;
        /**
         * Optional service name; when non-null it is sent to AM as the service query parameter.
         */
        private final String authnService;

        OAuth2AuthorizeHandler(AmService amService,
                               String clientId,
                               CookieBuilder cookieBuilder,
                               UrlFriendlyRandomStringGenerator randomGenerator,
                               String cdssoRedirectEndpoint,
                               String authnService,
                               Handler failureHandler) {
            this(amService, clientId, cookieBuilder, randomGenerator, cdssoRedirectEndpoint,
                    authnService, failureHandler, null);
        }

        OAuth2AuthorizeHandler(AmService amService,
                               String clientId,
                               CookieBuilder cookieBuilder,
                               UrlFriendlyRandomStringGenerator randomGenerator,
                               String cdssoRedirectEndpoint,
                               String authnService,
                               Handler failureHandler,
                               String conditionAdviceClaims) {
            // Every collaborator except the two optional query values is required, so a missing
            // one fails at construction rather than during a request.
            this.amService = Objects.requireNonNull(amService);
            this.clientId = Objects.requireNonNull(clientId);
            this.cookieBuilder = Objects.requireNonNull(cookieBuilder);
            this.randomGenerator = Objects.requireNonNull(randomGenerator);
            this.cdssoRedirectEndpoint = Objects.requireNonNull(cdssoRedirectEndpoint);
            this.failureHandler = Objects.requireNonNull(failureHandler);
            this.authnService = authnService;
            this.conditionAdviceClaims = conditionAdviceClaims;
        }

        @Override
        public Promise<Response, NeverThrowsException> handle(Context context, Request request) {
            URI cdssoRedirectUri;
            try {
                // Computed first, so a bad endpoint fails before anything is written to the
                // session.
                cdssoRedirectUri = cdssoRedirectUri(context, cdssoRedirectEndpoint);
            } catch (URISyntaxException e) {
                return failureHandler.handle(new CdSsoFailureContext(context, "server_error", D_INVALID_REDIRECT_URI, e),
                                             request);
            }

            // State and nonce are independent random strings. The state keys the session entry and
            // comes back in the posted form; the nonce is carried in the token from AM and
            // compared in the callback.
            String state = randomGenerator.generate();
            String nonce = randomGenerator.generate();
            // The landing page is the router's original URI, which handleAuth has already set to
            // the marked and possibly updated URI.
            String originalUri = context.asContext(UriRouterContext.class).getOriginalUri().toASCIIString();
            Map<String, String> authnState = Map.of(NONCE_KEY, nonce, LANDING_PAGE_KEY, originalUri);
            // Each authorization adds its own entry keyed by its state, so several pending logins
            // in one session do not overwrite one another; the callback removes the entry it uses.
            context.asContext(SessionContext.class).getSession().put(state, authnState);

            // If the browser still sent a CDSSO cookie, as when ProtectedResourceFilter found no
            // AM session for it, the redirect also expires that cookie so the stale token is not
            // presented again.
            return httpRedirect(oauth2AuthorizeRedirectUri(state, nonce, cdssoRedirectUri),
                                expiryCookieIfCdssoTokenPresent(context, request, cookieBuilder)
                                        .map(Collections::singletonList).orElse(null));
        }

        private String oauth2AuthorizeRedirectUri(String state,
                                                  String nonce,
                                                  URI cdssoRedirectUri) {
            // Asks AM for an id_token posted back as a form, using the realm from AmService and
            // the rebased callback URI as redirect_uri.
            Form query = new Form();
            query.add("scope", "openid");
            query.add("response_type", FORM_PARAMETER_DEFAULT_AM_AUTH_JWT);
            query.add("realm", amService.getRealm().getName());
            query.add("redirect_uri", cdssoRedirectUri.toASCIIString());
            query.add(NONCE_KEY, nonce);
            query.add(STATE, state);
            query.add("client_id", clientId);
            query.add("response_mode", "form_post");
            // claims and service are sent only when configured.
            if (conditionAdviceClaims != null) {
                query.add("claims", conditionAdviceClaims);
            }
            if (authnService != null) {
                query.add("service", authnService);
            }
            return Uris.withQuery(amService.oauth2Uri(AM_OAUTH2_AUTHORIZE_ENDPOINT), query).toASCIIString();
        }
    }

    /**
     * Handles AM's form post to the redirect endpoint. It consumes the session entry named by
     * state, validates the id_token against that entry, and sends the user to the stored landing
     * page with the token in the CDSSO cookie.
     */
    static class OAuth2AuthorizeCallbackHandler implements Handler {

        private final CookieBuilder cookieBuilder;
        private final JwtValidator validator;
        private final Handler failureHandler;

        OAuth2AuthorizeCallbackHandler(CookieBuilder cookieBuilder,
                                       String clientId,
                                       JwsSignatureVerifier verifier,
                                       Clock clock,
                                       Handler failureHandler) {
            this.cookieBuilder = Objects.requireNonNull(cookieBuilder);
            this.failureHandler = Objects.requireNonNull(failureHandler);
            // The token from AM is accepted only when all of these hold: the audience list
            // contains this client id, "exp" is still in the future, both braledex claims are
            // present, the nonce matches the one saved for this state, and the signature verifies.
            this.validator = JwtValidator.builder(Objects.requireNonNull(clock))
                                         .claim("aud",
                                                 JsonValues.listOf(value -> value.asString()),
                                                 Constraints.contains(Objects.requireNonNull(clientId)))
                                         .claim("exp",
                                                 JsonValues.instant(),
                                                 Constraints.isInTheFuture())
                                         .claim("braledex/ssotoken",
                                                 Constraints.isNotNull())
                                         .claim("braledex/suid",
                                                 Constraints.isNotNull())
                                         .claim(NONCE_KEY,
                                                 value -> value.asString(),
                                                 this::matchesNonceStoredInSession)
                                         .jwt(Constraints.hasValidSignature(Objects.requireNonNull(verifier)))
                                         .build();
        }

        /**
         * Reads the expected nonce from the validation context attributes, which are the session
         * entry passed to report in handleCdssoToken. MessageDigest.isEqual compares the byte
         * arrays; a missing saved nonce or a mismatch yields a violation naming the claim key.
         */
        private Promise<Result, NeverThrowsException> matchesNonceStoredInSession(ValidatorConstraintContext context,
                                                                                  String key,
                                                                                  String nonce) {
            String savedNonce = context.getAttribute(NONCE_KEY);
            return savedNonce != null
                    && MessageDigest.isEqual(nonce.getBytes(StandardCharsets.UTF_8),
                                             savedNonce.getBytes(StandardCharsets.UTF_8))
                    ? Result.success().asPromise()
                    : Result.failure(new Violation(String.format("Expected claim '%s' to be known", key)))
                            .asPromise();
        }

        @Override
        public Promise<Response, NeverThrowsException> handle(Context context, Request request) {
            // AM is asked for response_mode form_post, so only POST carries the token; a body that
            // cannot be parsed as a form ends as invalid_request.
            if (request.getMethod().equals("POST")) {
                return request.getEntity()
                              .getFormAsync()
                              .thenAsync(form -> checkStateAndContinue(context, request, form),
                                         e -> fail(new CdSsoFailureContext(context,
                                                                        "invalid_request",
                                                                        "invalid form parameters"),
                                                   request));
            }

            // For any other method, an OAuth2 error in the query is turned into a failure context
            // from those parameters; without one, the request is an invalid callback.
            Form errorParams = request.getQueryParams();
            if (errorParams.containsKey("error")) {
                return fail(CdSsoFailureContext.valueOfForm(context, errorParams), request);
            }

            return fail(new CdSsoFailureContext(context, "invalid_request", D_INVALID_CALLBACK), request);
        }

        @SuppressWarnings("unchecked")
        private Promise<Response, NeverThrowsException> checkStateAndContinue(Context context,
                                                                              Request request,
                                                                              Form form) {
            // remove both reads and deletes the entry, so each state works once: replaying the
            // same form finds nothing and fails with invalid_request.
            String state = form.getFirst(STATE);
            Session session = context.asContext(SessionContext.class).getSession();
            // The cast relies on OAuth2AuthorizeHandler storing a map of string to string under
            // the state key.
            Map<String, String> authnState = (Map<String, String>) session.remove(state);

            // No entry means this session does not hold the posted state, or it was already used.
            if (authnState == null) {
                logger.debug("Invalid redirect request: either state was not presented "
                                     + "or it was not matching what is in the session");
                return fail(new CdSsoFailureContext(context, "invalid_request", D_INVALID_CALLBACK), request);
            }

            // The token is read only after the state is known; a missing id_token field fails with
            // Token not found.
            return JwtUtil.getFormJwt(form, FORM_PARAMETER_DEFAULT_AM_AUTH_JWT)
                    .map(cdssoToken -> handleCdssoToken(context, request, cdssoToken, authnState))
                    .orElseGet(() -> {
                        logger.debug("Invalid redirect request: id_token is missing");
                        return fail(new CdSsoFailureContext(context, "invalid_request", D_TOKEN_NOT_FOUND),
                                    request);
                    });
        }

        private Promise<Response, NeverThrowsException> handleCdssoToken(Context context,
                                                                         Request request,
                                                                         String cdssoToken,
                                                                         Map<String, String> authnState) {
            // Validated against the session entry, which supplies the expected nonce; on success,
            // the landing page comes from the same entry.
            Jwt jwt = JwtUtil.reconstructJwt(cdssoToken, SignedJwt.class);

            return validator.report(jwt, authnState)
                            .thenAsync(report -> {
                                if (report.isValid()) {
                                    String landingPage = authnState.get(LANDING_PAGE_KEY);
                                    return redirectWithJwt(context, request, cdssoToken, landingPage);
                                }
                                logViolations(report);
                                return fail(new CdSsoFailureContext(context, "invalid_token", D_INVALID_TOKEN),
                                            request);
                            });
        }

        private Promise<Response, NeverThrowsException> redirectWithJwt(Context context,
                                                                        Request request,
                                                                        String cdssoToken,
                                                                        String landingPage) {
            try {
                // The landing page is parsed again so its host can scope the cookie; a string that
                // is not a valid URI is reported as invalid_request.
                URI originalUri = new URI(landingPage);
                // The cookie carries the token string exactly as AM posted it, which is what
                // filter later finds and ProtectedResourceFilter verifies.
                return httpRedirect(originalUri.toASCIIString(),
                                    Collections.singletonList(
                                            cdssoJwtCookie(cdssoToken, originalUri, cookieBuilder)));
            } catch (URISyntaxException e) {
                return fail(new CdSsoFailureContext(context, "invalid_request", D_INVALID_URI, e), request);
            }
        }

        /**
         * Every callback failure goes through the shared failure handler, carrying the error code
         * and description set in the context.
         */
        private Promise<Response, NeverThrowsException> fail(CdSsoFailureContext context, Request request) {
            return failureHandler.handle(context, request);
        }
    }

    /**
     * Guards requests that carry a CDSSO cookie. It verifies the token signature, resolves the AM
     * session from the braledex/ssotoken claim, and passes a CdSsoContext holding the session
     * info to the next handler.
     */
    static class ProtectedResourceFilter implements Filter {

        private final SessionService sessionService;
        private final Handler auth;
        private final CookieBuilder cookieBuilder;
        private final String cdssoRedirectEndpoint;
        private final Handler failureHandler;
        private final String redirectionMarker;
        /**
         * Checks only the signature: claims such as exp or nonce are not evaluated here, and
         * whether the login is still live is decided by the AM session lookup.
         */
        private final JwtValidator validator;

        ProtectedResourceFilter(SessionService sessionService,
                                Handler authHandler,
                                CookieBuilder cookieBuilder,
                                String cdssoRedirectEndpoint,
                                Handler failureHandler,
                                String redirectionMarker,
                                Clock clock,
                                JwsSignatureVerifier verifier) {
            this.sessionService = Objects.requireNonNull(sessionService);
            this.auth = Objects.requireNonNull(authHandler);
            this.cookieBuilder = Objects.requireNonNull(cookieBuilder);
            this.cdssoRedirectEndpoint = Objects.requireNonNull(cdssoRedirectEndpoint);
            this.failureHandler = Objects.requireNonNull(failureHandler);
            this.redirectionMarker = redirectionMarker;
            this.validator = JwtValidator.builder(clock)
                                         .jwt(Constraints.hasValidSignature(Objects.requireNonNull(verifier)))
                                         .build();
        }

        @Override
        public Promise<Response, NeverThrowsException> filter(Context context,
                                                              Request request,
                                                              Handler next) {
            // Set by handleHasToken just before this filter is called, so it is the token from the
            // current request's cookie.
            String cdssoTokenStr = (String) context.asContext(AttributesContext.class)
                                                   .getAttributes()
                                                   .get(ATTRIBUTE_JWT);
            SignedJwt cdSsoTokenJwt = JwtUtil.reconstructJwt(cdssoTokenStr, SignedJwt.class);
            return validator.report(cdSsoTokenJwt)
                            .thenAsync(report -> {
                                // A token failing the signature check ends as invalid_token
                                // without any AM session lookup.
                                if (!report.isValid()) {
                                    logViolations(report);
                                    return fail(context, request);
                                }
                                JwtClaimsSet claimsSet = cdSsoTokenJwt.getClaimsSet();
                                // A signed token without the SSO token claim is also answered with
                                // invalid_token.
                                return JwtUtil.getValue(claimsSet, PTR_BRALEDEX_SSOTOKEN)
                                        .map(token -> propagateWithSessionInfo(context,
                                                                               request,
                                                                               next,
                                                                               cdssoTokenStr,
                                                                               claimsSet,
                                                                               token))
                                        .orElseGet(() -> fail(context, request));
                            });
        }

        private Promise<Response, NeverThrowsException> propagateWithSessionInfo(Context context,
                                                                                 Request request,
                                                                                 Handler next,
                                                                                 String cdssoToken,
                                                                                 JwtClaimsSet claimsSet,
                                                                                 String ssoToken) {
            // If the session service finds no session for the SSO token, the user is sent through
            // authorize again (subject to the redirection marker check). A failed lookup goes to
            // the failure handler as server_error.
            return sessionService.getSessionInfo(context, ssoToken)
                                 .thenAsync(sessionInfoOpt -> sessionInfoOpt
                                                   .map(info -> newCdssoContext(info,
                                                                                context,
                                                                                cdssoToken,
                                                                                claimsSet))
                                                   .map(cdSsoCtx -> next.handle(cdSsoCtx, request))
                                                   .orElseGet(() -> handleAuth(context, request, auth,
                                                                               redirectionMarker)),
                                            e -> fail(context, e, request));
        }

        /**
         * Combines an SsoTokenContext built from the AM session info with the raw token, its
         * claims, the redirect endpoint and the cookie builder, giving downstream handlers both
         * the session data and the CDSSO details.
         */
        private CdSsoContext newCdssoContext(SessionInfo info,
                                             Context context,
                                             String cdssoToken,
                                             JwtClaimsSet cdSsoTokenClaims) {
            return new CdSsoContext(SsoTokenContext.fromSessionInfo(context, info, null),
                                    cdssoToken,
                                    cdSsoTokenClaims,
                                    cdssoRedirectEndpoint,
                                    cookieBuilder);
        }

        /**
         * Used when the session lookup itself fails: server_error, with the exception's message as
         * the description and the exception as the cause.
         */
        private Promise<Response, NeverThrowsException> fail(Context context,
                                                             Exception e,
                                                             Request request) {
            return failureHandler.handle(new CdSsoFailureContext(context, "server_error", e.getMessage(), e),
                                         request);
        }

        /**
         * Used when the token fails validation or lacks the SSO token claim.
         */
        private Promise<Response, NeverThrowsException> fail(Context context, Request request) {
            return failureHandler.handle(new CdSsoFailureContext(context, "invalid_token", D_INVALID_TOKEN),
                                         request);
        }
    }

    /**
     * Creates the filter from heap configuration. amService and redirectEndpoint are required;
     * verificationSecretId, secretsProvider, failureHandler, redirectionMarker, logoutExpression,
     * defaultLogoutLandingPage, authenticationService and authCookie are optional.
     */
    @NoTypeInfo
    public static class Heaplet extends GenericHeaplet {

        /**
         * Applied when redirectionMarker is omitted entirely: the marker is enabled and named _ig.
         */
        private static final String DEFAULT_REDIRECTION_MARKER = "_ig";
        private static final JsonValue DEFAULT_REDIRECTION_MARKER_CONFIG =
                JsonValue.json(JsonValue.object(JsonValue.field("enabled", true),
                                                JsonValue.field("name", DEFAULT_REDIRECTION_MARKER)));

        @Override
        public Object create() throws HeapException {
            AmService amService = config.get("amService")
                                        .as(JsonValues.requiredHeapObject(heap, AmService.class));
            // Rejects AM versions below 5.5 when the heap object is created, not when requests
            // arrive.
            if (amService.getVersion().is(Version.lowerThan(Version.v(5, 5)))) {
                throw new HeapException("CrossDomainSingleSignOnFilter is only compatible with AM version 5.5 and above.");
            }

            // The agent id of the AM service is the OAuth2 client id sent to AM and required in
            // the token audience.
            String clientId = amService.getAgentId();
            String redirectEndpoint = config.get("redirectEndpoint")
                                            .as(evaluatedWithHeapProperties())
                                            .required()
                                            .asString();
            // A configured verificationSecretId becomes a verification purpose resolved through
            // the configured secrets provider; without it, the verifier is built from AM's JWK
            // set. The rethrow wrappers let the checked HeapException escape the lambdas.
            JwsSignatureVerifier verifier = config.get("verificationSecretId")
                                                  .as(evaluatedWithHeapProperties())
                                                  .as(JsonValues.optionalOf(JsonValues.purposeOf(VerificationKey.class)))
                                                  .map(LambdaExceptionUtils.rethrowFunction(
                                                          purpose -> signatureVerifier(purpose)))
                                                  .orElseGet(LambdaExceptionUtils.rethrowSupplier(
                                                          () -> useAmJwkSet(amService)));
            Handler failureHandler = config.get("failureHandler")
                                           .as(JsonValues.optionalHeapObject(heap, Handler.class));
            // Falls back to a handler that logs the failure and answers with a plain-text message.
            if (failureHandler == null) {
                failureHandler = defaultFailureHandler();
            }
            JsonValue redirectionMarker = config.get("redirectionMarker")
                                                .as(evaluatedWithHeapProperties())
                                                .defaultTo(DEFAULT_REDIRECTION_MARKER_CONFIG);
            // Inside a given redirectionMarker object, a missing enabled means true and a missing
            // name means _ig. For example, {"enabled": false} yields a null name, which switches
            // off marker handling in the filter.
            boolean enableRedirectionMarker = redirectionMarker.get("enabled")
                                                               .defaultTo(true)
                                                               .asBoolean();
            String redirectionMarkerName = redirectionMarker.get("name")
                                                            .as(evaluatedWithHeapProperties())
                                                            .defaultTo(DEFAULT_REDIRECTION_MARKER)
                                                            .asString();
            if (!enableRedirectionMarker) {
                redirectionMarkerName = null;
                logger.warn("The redirectionMarker has been disabled, IG won't be able to "
                                    + "protect against infinite redirects if the CDSSO session is not available "
                                    + "after a successful authentication.");
            }
            // An absent expression gives null here, and toFunction maps null to never matching
            // logout.
            Expression<Boolean> logoutExpression = config.get("logoutExpression")
                                                         .as(expression(Boolean.class));
            String defaultLogoutLandingPage = config.get("defaultLogoutLandingPage")
                                                    .as(evaluatedWithHeapProperties())
                                                    .asString();
            String authnService = config.get("authenticationService")
                                        .as(evaluatedWithHeapProperties())
                                        .asString();

            // authCookie may override the cookie settings; otherwise the cookie is named
            // ig-token-cookie with path /. State and nonce come from a secure random generator,
            // and time comes from the heap's Clock.
            return new CrossDomainSingleSignOnFilter(amService,
                                                     clientId,
                                                     redirectEndpoint,
                                                     config.get("authCookie")
                                                           .as(evaluatedWithHeapProperties())
                                                           .as(cookieConfig -> CookieBuilder.builder(cookieConfig,
                                                                                       IG_DEFAULT_AUTH_COOKIE_NAME,
                                                                                       IG_DEFAULT_AUTH_PATH)),
                                                     Randoms::generateSecureRandomValue,
                                                     verifier,
                                                     heap.get("Clock", Clock.class),
                                                     failureHandler,
                                                     logoutExpression,
                                                     defaultLogoutLandingPage, authnService,
                                                     redirectionMarkerName);
        }

        /**
         * Fetches AM's OIDC JWK set through the AM service handler and blocks until it is loaded,
         * so heap creation waits on AM. Any failure, including an unreachable AM, becomes a
         * HeapException that asks for verificationSecretId.
         */
        private JwsSignatureVerifier useAmJwkSet(AmService amService) throws HeapException {
            Clock clock = heap.get("Clock", Clock.class);
            try {
                JwkSetSecretStore store = JwkSetSecretStoreHeaplet.jwkSetSecretStore(amService.defaultOidcJwkSetUri()
                                                                                              .toURL(),
                                                                                     amService.getHandler(),
                                                                                     clock)
                                                                  .getOrThrowIfInterrupted();
                // The JWK set store is the active store for VERIFY in a new provider, so
                // signatures are checked against keys from AM's published set.
                SecretsProvider provider = new SecretsProvider(clock).setActiveStore((SecretStore) store,
                                                                                     Purpose.VERIFY);
                return signatureVerifier(provider, Purpose.VERIFY);
            } catch (Exception e) {
                throw new HeapException("To validate the integrity of the CDSSO token, either the "
                                                + "verificationSecretId must be configured or the AM JwkSet be available.",
                                        e);
            }
        }

        /**
         * Resolves the verification key for the given purpose through the secretsProvider
         * configured on this heaplet.
         */
        private JwsSignatureVerifier signatureVerifier(Purpose<VerificationKey> verificationPurpose) throws HeapException {
            SecretsProvider secretsProvider = config.get("secretsProvider")
                                                    .as(SecretsProviderHeaplet.secretsProvider(heap));
            return signatureVerifier(secretsProvider, verificationPurpose);
        }

        private JwsSignatureVerifier signatureVerifier(SecretsProvider secretsProvider,
                                                       Purpose<VerificationKey> verificationPurpose) {
            return new JwsSignatureVerifier(new SigningManager(secretsProvider), verificationPurpose);
        }

        /**
         * Reads error, description and cause from the CdSsoFailureContext that each failure path
         * in this filter supplies; the trailing throwable is logged as the exception. The reply is
         * status 200 with text such as Error 'invalid_token' during authentication because of 'The
         * supplied token is invalid'.
         */
        private static Handler defaultFailureHandler() {
            return (context, request) -> {
                CdSsoFailureContext cdssoFailureContext = context.asContext(CdSsoFailureContext.class);
                String error = cdssoFailureContext.getError();
                String description = cdssoFailureContext.getDescription();

                logger.error("Authentication error '{}' with description '{}'.",
                                error, description, cdssoFailureContext.getThrowable());

                Response response = new Response(Status.OK).addHeaders(ContentTypeHeader.valueOf("text/plain"))
                                                    .setEntity(String.format("Error '%s' during authentication because of '%s'",
                                                                      error, description));
                return Response.newResponsePromise(response);
            };
        }
    }
}
