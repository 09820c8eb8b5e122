/*
 * Keeps a user's activity marker (last activity time, idle timeout and SSO token binding) in a
 * cookie whose value is a JWT, so the marker travels with the client. retrieve reads the first
 * cookie with the configured name, rebuilds a JWT from its value, runs it through the
 * JwtValidator, and maps the three claims back to an ActivityMarker; a failure at any step arrives
 * as an ActivityException in the returned promise. extendActivityTime goes the other way:
 * mintSidecarToken turns the marker into claims, the JwtFactory creates the token, and its built
 * string becomes the cookie value with a max age equal to the idle timeout. endActivityTracking
 * writes a cookie that expired at the Unix epoch. The three claim-name constants are shared by the
 * writing and reading paths.
 */
package org.braledex.openig.openam.session;

import static java.util.Objects.requireNonNull;
import static org.braledex.json.JsonValueFunctions.instant;
import static org.braledex.util.promise.NeverThrowsException.neverThrown;
import static org.braledex.util.promise.Promises.newExceptionPromise;
import static org.braledex.util.promise.Promises.newPromise;
import static org.braledex.util.promise.Promises.newResultPromise;

import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.braledex.http.protocol.Cookie;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.json.JsonValueException;
import org.braledex.json.jose.common.JwtReconstruction;
import org.braledex.json.jose.exceptions.JwtReconstructionException;
import org.braledex.json.jose.jwt.Jwt;
import org.braledex.json.jose.jwt.JwtClaimsSet;
import org.braledex.openig.http.protocol.CookieBuilder;
import org.braledex.openig.http.protocol.CookieUtils;
import org.braledex.openig.tools.jwt.factory.JwtFactory;
import org.braledex.openig.tools.jwt.validation.JwtValidator;
import org.braledex.openig.tools.jwt.validation.Violation;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores the activity marker in a cookie.
 */
class StatelessActivityTracker {

    private static final Logger logger = LoggerFactory.getLogger(StatelessActivityTracker.class);

    /**
     * A single static instance is used by every retrieve call.
     */
    private static final JwtReconstruction JWT_RECONSTRUCTION = new JwtReconstruction();

    /**
     * UNIX epoch, used to expire the cookie.
     */
    static final Date EPOCH = new Date(0);

    /* package-protected */
    static final String LAST_ACTIVITY_TIME = "lastActivityTime";

    /* package-protected */
    static final String SSO_TOKEN_BINDING = "ssoTokenBinding";

    /* package-protected */
    static final String IDLE_TIMEOUT = "idleTimeout";

    /**
     * The builder supplies the cookie name that retrieve looks up and the template for every
     * cookie this class writes.
     */
    private final CookieBuilder cookieBuilder;

    private final JwtFactory jwtFactory;

    private final JwtValidator jwtValidator;

    StatelessActivityTracker(CookieBuilder cookieBuilder,
                             JwtFactory jwtFactory,
                             JwtValidator jwtValidator) {
        // All three collaborators are mandatory; a null argument fails construction with a
        // NullPointerException.
        this.cookieBuilder = requireNonNull(cookieBuilder);
        this.jwtFactory = requireNonNull(jwtFactory);
        this.jwtValidator = requireNonNull(jwtValidator);
    }

    /**
     * retrieve the "activity marker" from the request cookies.
     */
    public Promise<ActivityMarker, ActivityException> retrieve(Request request) {
        List<Cookie> markerCookies = request.getCookies().get(cookieBuilder.getName());
        // When the cookie is absent, the promise fails at once and no parsing is attempted.
        if (markerCookies == null || markerCookies.isEmpty()) {
            return newExceptionPromise(new ActivityException("No marker cookies in the request"));
        }
        // If several cookies share the name, only the first is used.
        String jwtValue = markerCookies.get(0).getValue();
        // Reconstruction runs inside newPromise, so a malformed value is reported as a failed
        // promise carrying an ActivityException instead of being thrown from retrieve.
        return newPromise(() -> {
            try {
                return JWT_RECONSTRUCTION.reconstructJwt(jwtValue, Jwt.class);
            } catch (JwtReconstructionException e) {
                throw new ActivityException("Cannot rebuild JWT", e);
            }
        }).thenAsync(this::decryptJwt);
    }

    private Promise<ActivityMarker, ActivityException> decryptJwt(Jwt jwt) {
        // The report promise is paired with neverThrown(), so every failure comes from the result
        // handler, which throws an ActivityException whose message joins all violation
        // descriptions with ", ".
        return jwtValidator.report(jwt)
                   .then(report -> {
                             if (report.isValid()) {
                                 return buildNewActivityMarker(jwt.getClaimsSet());
                             }
                             throw new ActivityException("JWT has failed validation: "
                                                                 + report.getViolations()
                                                                         .stream()
                                                                         .map(Violation::description)
                                                                         .collect(Collectors.joining(", ")));
                         },
                       neverThrown());
    }

    /**
     * All three claims are required. A missing claim or a wrong format raises JsonValueException,
     * which is rewrapped as an ActivityException. The idle timeout is read back from the ISO-8601
     * text that mintSidecarToken wrote, for example "PT30M" becomes 30 minutes.
     */
    private ActivityMarker buildNewActivityMarker(JwtClaimsSet claimsSet) throws ActivityException {
        try {
            Instant lastActivity = claimsSet.get(LAST_ACTIVITY_TIME)
                                            .required()
                                            .as(instant());
            String encodedSsoTokenBinding = claimsSet.get(SSO_TOKEN_BINDING).required().asString();
            Duration timeout = claimsSet.get(IDLE_TIMEOUT)
                                        .required()
                                        .as(value -> Duration.parse(value.asString()));

            ActivityMarker marker = new ActivityMarker(lastActivity, timeout, encodedSsoTokenBinding);
            logger.debug("Retrieved {}", marker);
            return marker;
        } catch (JsonValueException e) {
            throw new ActivityException("Marker JWT is invalid (missing claim or invalid claim format)", e);
        }
    }

    /**
     * Set the activity tracking cookie to the new activity marker
     */
    public Promise<Response, NeverThrowsException> extendActivityTime(Response response, ActivityMarker activityMarker) {
        return mintSidecarToken(activityMarker)
                       .then(sideCarToken ->  {
                           // The cookie's lifetime matches the idle timeout, and the value is the
                           // freshly minted token.
                           Cookie cookie = cookieBuilder.build()
                                                        .setMaxAge(maxAge(activityMarker.idleTimeout()))
                                                        .setValue(sideCarToken);
                           CookieUtils.addCookieInResponse(response, cookie);
                           return response;
                       });
    }

    /*
     * Return the maximum number of seconds the cookie must be kept valid: the marker's idle timeout.
     * The result must not exceed {@link Integer#MAX_VALUE} since cookie.setMaxAge(int);
     */
    private int maxAge(Duration idleTimeout) {
        // The seconds are clamped before the int cast. For example, PT30M gives 1800, while a
        // duration longer than Integer.MAX_VALUE seconds (about 68 years) gives 2147483647 instead
        // of wrapping to a negative number.
        return (int) Long.min(idleTimeout.toSeconds(), Integer.MAX_VALUE);
    }

    /**
     * Expires the activity tracking cookie
     */
    public Promise<Response, NeverThrowsException> endActivityTracking(Response response) {
        // The cookie comes from the same builder as the one being replaced, so its name and path
        // match. An expiry at the epoch lies in the past, which tells the client to drop it.
        CookieUtils.addCookieInResponse(response, cookieBuilder.build().setExpires(EPOCH));
        return newResultPromise(response);
    }

    private Promise<String, NeverThrowsException> mintSidecarToken(ActivityMarker marker) {
        // Map.of rejects null values, so a marker with a null field makes this throw a
        // NullPointerException. The instant and duration are stored as their ISO-8601 toString
        // forms, which buildNewActivityMarker parses back.
        Map<String, Object> claims = Map.of(SSO_TOKEN_BINDING, marker.ssoTokenBinding(),
                                            LAST_ACTIVITY_TIME, marker.lastAccess().toString(),
                                            IDLE_TIMEOUT, marker.idleTimeout().toString());
        // Jwt::build serializes the created token. A creation failure cannot be declared in a
        // NeverThrowsException promise, so it is rethrown unchecked.
        return jwtFactory.create(claims)
                         .then(Jwt::build,
                               exception -> {
                                   // Wrap the NoSuchSecretException within a runtime exception.
                                   throw new RuntimeException(exception);
                               });
    }
}
