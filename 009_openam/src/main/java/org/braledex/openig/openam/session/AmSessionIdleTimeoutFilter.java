package org.braledex.openig.openam.session;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.http.handler.Handlers;
import org.braledex.http.header.CookieHeader;
import org.braledex.http.protocol.Cookie;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.json.JsonValue;
import org.braledex.json.JsonValueFunctions;
import org.braledex.json.jose.jwe.EncryptionMethod;
import org.braledex.json.jose.jwe.JweAlgorithm;
import org.braledex.openig.el.Bindings;
import org.braledex.openig.el.Expression;
import org.braledex.openig.heap.GenericHeaplet;
import org.braledex.openig.heap.HeapException;
import org.braledex.openig.http.protocol.CookieBuilder;
import org.braledex.openig.model.type.service.TypeInfo;
import org.braledex.openig.secrets.SecretsProviderHeaplet;
import org.braledex.openig.secrets.SecretsUtils;
import org.braledex.openig.tools.am.AmService;
import org.braledex.openig.tools.jwt.factory.EncryptedJwtFactory;
import org.braledex.openig.tools.jwt.validation.JweDecryptionConstraint;
import org.braledex.openig.tools.jwt.validation.JwtValidator;
import org.braledex.openig.tools.session.SessionException;
import org.braledex.openig.tools.session.SessionInfo;
import org.braledex.openig.tools.session.SessionService;
import org.braledex.openig.util.JsonValues;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.SecretBuilder;
import org.braledex.secrets.SecretConstraint;
import org.braledex.secrets.SecretsProvider;
import org.braledex.secrets.keys.DataDecryptionKey;
import org.braledex.secrets.keys.DataEncryptionKey;
import org.braledex.secrets.keys.KeyType;
import org.braledex.secrets.keys.KeyUsage;
import org.braledex.services.context.Context;
import org.braledex.util.LambdaExceptionUtils;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.encode.Base64;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks idle timeout for the given AM session with an IG policy. When a session is active for too long it can be
 * destroyed with this filter:
 * <pre>
 * {@code
 * {
 *   "name": "CheckIdleTimeout",
 *   "type": "AmSessionIdleTimeoutFilter",
 *   "config": {
 *     "amService": "AmService",
 *     "idleTimeout": "10 minutes"
 *   }
 * }
 * }
 * </pre>
 * Before reaching the backend application (protected with AM) this filter will check the session's last access time and
 * attach an activity marker cookie to the response that allows to track activity over time.
 *
 * <p>No state is kept on IG side which allows it to work with clustered IG instances.</p>
 *
 * <p>The activity marker is transmitted to the client, but it should be hard to tamper with
 * thanks to the cryptographic mechanisms applied by the
 * {@link StatelessActivityTracker} object.</p>
 */
public class AmSessionIdleTimeoutFilter implements Filter {

    private static final Logger logger = LoggerFactory.getLogger(AmSessionIdleTimeoutFilter.class);

    static final EncryptionMethod DEFAULT_ENCRYPTION_METHOD = EncryptionMethod.A256GCM;
    static final String DEFAULT_MARKER_COOKIE_NAME = "x-ig-activity-tracker";
    static final String DEFAULT_MARKER_COOKIE_PATH = "/";
    static final UpdateTimeoutStrategy DEFAULT_UPDATE_TIMEOUT_STRATEGY = UpdateTimeoutStrategy.ALWAYS;

    static final String CONFIG_AM_SERVICE = "amService";
    static final String CONFIG_SESSION_TOKEN = "sessionToken";
    static final String CONFIG_REMOVE_AM_SESSION_FILTER = "removeAmSessionFilter";
    static final String CONFIG_IDLE_TIMEOUT = "idleTimeout";
    static final String CONFIG_IDLE_TIMEOUT_UPDATE = "idleTimeoutUpdate";
    static final String CONFIG_COOKIE = "cookie";
    static final String CONFIG_SECRETS_PROVIDER = "secretsProvider";
    static final String CONFIG_ENCRYPTION_METHOD = "encryptionMethod";
    static final String CONFIG_ENCRYPTION_SECRET_ID = "encryptionSecretId";

    /**
     * With false, the AM session cookie is stripped from the request before it reaches the next
     * handler.
     */
    @FunctionalInterface
    private interface Continuation {
        Promise<Response, NeverThrowsException> handle(boolean allowRequest);
    }

    private final Expression<String> sessionToken;
    private final Digest digest;
    private final SessionService sessionService;
    private final Duration maxIdleTimeout;
    private final StatelessActivityTracker activityTracker;
    private final Clock clock;
    private final UpdateTimeoutStrategy updateTimeoutStrategy;
    private final Filter removeAmSessionFilter;

    AmSessionIdleTimeoutFilter(Expression<String> sessionToken,
                               SessionService sessionService,
                               StatelessActivityTracker activityTracker,
                               Digest digest,
                               Clock clock,
                               Duration maxIdleTimeout,
                               UpdateTimeoutStrategy mode,
                               Filter removeAmSessionFilter) {
        this.sessionToken = Objects.requireNonNull(sessionToken);
        this.sessionService = Objects.requireNonNull(sessionService);
        this.activityTracker = Objects.requireNonNull(activityTracker);
        this.digest = Objects.requireNonNull(digest);
        this.clock = Objects.requireNonNull(clock);
        this.maxIdleTimeout = Objects.requireNonNull(maxIdleTimeout);
        this.updateTimeoutStrategy = Objects.requireNonNull(mode);
        this.removeAmSessionFilter = Objects.requireNonNull(removeAmSessionFilter);
    }

    /**
     * Every path ends by calling the next handler. Session problems never fail the request; they
     * only strip the AM cookie and end tracking.
     */
    @Override
    public Promise<Response, NeverThrowsException> filter(Context context, Request request, Handler next) {
        return sessionToken.evalAsync(Bindings.bindings(context, request)).thenAsync(ssoToken -> {
            // Without a session token there is nothing to track, so no session lookup is made and
            // no marker cookie is written or cleared.
            if (ssoToken == null) {
                logger.debug("No session token, continue request processing...");
                return next.handle(context, request);
            }

            // Final step, allow the request to continue:
            // - if the session is valid, hand the request over to the next handler as is
            // - if the session is not valid, remove the AM session cookie from the request first
            Continuation continuation = sessionIsValid -> {
                Handler finalNext = next;
                if (!sessionIsValid) {
                    // The removal filter runs before next, so downstream code never sees the
                    // cookie of a session this filter judged invalid or revoked.
                    finalNext = Handlers.chainOf(next, removeAmSessionFilter);
                }
                return finalNext.handle(context, request);
            };

            // Any failure to read the marker, such as no cookie or a value that cannot be
            // decrypted or validated, is treated as having no marker.
            return activityTracker.retrieve(request)
                                  .thenAsync(marker -> {
                                      // A marker issued for another token is ignored and a new one
                                      // is started. For example, after a new login the old
                                      // session's marker can neither expire nor extend the new
                                      // session.
                                      if (marker.ssoTokenBinding().equals(digest.compute(ssoToken))) {
                                          logger.debug("Activity marker bound to given session token");
                                          return continueTracking(context, ssoToken, continuation, marker);
                                      } else {
                                          logger.debug("Activity marker not bound to given session token");
                                          return startTracking(context, ssoToken, continuation);
                                      }
                                  },
                                         exception -> {
                                             logger.debug("No activity marker found", exception);
                                             return startTracking(context, ssoToken, continuation);
                                         });
        });
    }

    /**
     * Continue to track the existing session.
     *
     * @param context         request context
     * @param ssoToken        session token
     * @param continuation    what to do at the end
     * @param activityMarker  existing activity marker
     * @return response promise
     */
    private Promise<Response, NeverThrowsException> continueTracking(Context context,
                                                                     String ssoToken,
                                                                     Continuation continuation,
                                                                     ActivityMarker activityMarker) {
        // Make sure the session is still valid before enforcing the idle timeout
        return sessionInfo(context, ssoToken).thenAsync(info -> enforceIdleTimeout(context,
                                                                                   continuation,
                                                                                   ssoToken,
                                                                                   activityMarker),
                                                        error -> continuation.handle(false)
                                                                             .thenAsync(activityTracker::endActivityTracking));
    }

    /**
     * Creates an activity marker for the session identified by the given session token.
     *
     * @param context         request context
     * @param ssoToken        session token
     * @param continuation    what to do at the end
     * @return response promise
     */
    private Promise<Response, NeverThrowsException> startTracking(Context context,
                                                                  String ssoToken,
                                                                  Continuation continuation) {
        // The first marker takes its last access time from AM, not from the clock, so idle time
        // before the first tracked request still counts toward the timeout.
        logger.debug("Start activity tracking, verifying session token's validity");
        return sessionInfo(context, ssoToken)
                .then(SessionInfo::getLatestAccessTime)
                .thenCatchRuntimeException(re -> {
                    // Never allow any unexpected error to disrupt the chain
                    throw new ActivityException("A runtime exception should not disrupt the flow", re);
                })
                .thenAsync(lastAccessTime -> {
                    String hash = digest.compute(ssoToken);
                    // A new marker always carries maxIdleTimeout. Every strategy therefore yields
                    // that same value on the first check.
                    ActivityMarker activityMarker = new ActivityMarker(lastAccessTime, maxIdleTimeout, hash);
                    logger.debug("Created {}", activityMarker);
                    return enforceIdleTimeout(context, continuation, ssoToken, activityMarker);
                }, error -> {
                    logger.debug("Error while trying to get the session info", error);
                    // Any lookup failure here, whether an invalid token or a failed call, leads to
                    // a logout attempt.
                    return revokeTokenAndContinue(context, ssoToken, continuation);
                });
    }

    /**
     * Retrieves the session info for the given session token.
     *
     * @param context request context
     * @param token   session token
     * @return session info
     */
    private Promise<SessionInfo, ActivityException> sessionInfo(Context context, String token) {
        // An empty result means AM does not know the token. Both that case and a service failure
        // end up as ActivityException, so callers handle them in one error branch.
        return sessionService.getSessionInfo(context, token)
                             .then(optional -> optional.orElseThrow(() -> new ActivityException(
                                     "Session token is invalid")), e -> {
                                 throw new ActivityException("Can't retrieve session info", e);
                             });
    }

    /**
     * Applies the idle timeout by checking that the computed max idle time is not expired, if expired then the session
     * is revoked - it can be done asynchronously - and the {@code continuation} may be called afterwards.
     *
     * @param context         current request context
     * @param continuation    the continuation to execute
     * @param ssoToken        the current session that is being accessed
     * @param activityMarker  the activity marker for this session
     * @return response promise
     */
    private Promise<Response, NeverThrowsException> enforceIdleTimeout(Context context,
                                                                       Continuation continuation,
                                                                       String ssoToken,
                                                                       ActivityMarker activityMarker) {
        // Compute the effective idle timeout duration for this session
        Duration timeout = updateTimeoutStrategy.timeout(maxIdleTimeout, activityMarker.idleTimeout());

        // Now that we have the appropriate idle timeout, check that we are still valid
        if (activityMarker.lastAccess().plus(timeout).isAfter(clock.instant())) {
            logger.debug("Last access time is within the idle timeout boundaries");
            // The marker is refreshed only after the next handler has produced a response, so the
            // new last access time is taken when the response returns.
            return continuation.handle(true).thenAsync(response -> {
                // The effective timeout is stored, not maxIdleTimeout. This lets NEVER keep the
                // timeout from the first marker, and lets the two one-way strategies move only in
                // their direction.
                ActivityMarker newMarker = new ActivityMarker(clock.instant(),
                                                              timeout,
                                                              activityMarker.ssoTokenBinding());
                return activityTracker.extendActivityTime(response, newMarker);
            });
        }
        // Log out and continue
        logger.debug("Expired session token (because of idle timeout)");
        return revokeTokenAndContinue(context, ssoToken, continuation);
    }

    /**
     * Revokes the given session token and marks the current activity as finished.
     *
     * @param context         current request context
     * @param token           session token to revoke
     * @param continuation    what to do at the end
     * @return revocation promise
     */
    private Promise<Response, NeverThrowsException> revokeTokenAndContinue(Context context,
                                                                           String token,
                                                                           Continuation continuation) {
        logger.debug("Revoking session token and continue processing");
        // A failed logout is logged and swallowed. The request still continues with the AM cookie
        // stripped and the marker ended.
        return sessionService.logout(context, token)
                             .<NeverThrowsException>thenCatch(e -> {
                                 logger.warn("Session token revocation failed, continuing", e);
                                 return null;
                             })
                             .thenAsync(ignored -> continuation.handle(false))
                             .thenAsync(activityTracker::endActivityTracking);
    }

    /**
     * Example with 10 minutes stored in the marker and 5 minutes configured: NEVER gives 10,
     * ALWAYS gives 5, INCREASE_ONLY gives 10, DECREASE_ONLY gives 5.
     */
    enum UpdateTimeoutStrategy {
        NEVER {
            @Override
            Duration timeout(Duration localTimeout, Duration tokenTimeout) {
                return tokenTimeout;
            }
        }, ALWAYS {
            @Override
            Duration timeout(Duration localTimeout, Duration tokenTimeout) {
                return localTimeout;
            }
        }, INCREASE_ONLY {
            @Override
            Duration timeout(Duration localTimeout, Duration tokenTimeout) {
                return localTimeout.compareTo(tokenTimeout) >= 0 ? localTimeout : tokenTimeout;
            }
        }, DECREASE_ONLY {
            @Override
            Duration timeout(Duration localTimeout, Duration tokenTimeout) {
                return localTimeout.compareTo(tokenTimeout) <= 0 ? localTimeout : tokenTimeout;
            }
        };

        /**
         * Computes the final timeout (considering the algorithm) to be applied to the session by comparing the
         * {@code localTimeout} and the {@code tokenTimeout}.
         *
         * @param localTimeout  local timeout
         * @param tokenTimeout  timeout to store in token
         * @return the timeout to apply
         */
        abstract Duration timeout(Duration localTimeout, Duration tokenTimeout);
    }

    /**
     * Computes the digest of a session token.
     */
    @FunctionalInterface
    interface Digest {
        /**
         * Computes the hash value of the given token.
         *
         * @param token the token to process
         * @return hash value as a string
         */
        String compute(String token);
    }

    /**
     * Creates a suitable {@link Digest} instance for computing a SHA-256 digest.
     */
    private static class Sha256Digest implements Digest {
        static final Digest INSTANCE = new Sha256Digest();

        @Override
        public String compute(String token) {
            try {
                // A new MessageDigest is taken on each call because instances keep state and are
                // not thread-safe. This shared singleton therefore stays usable from concurrent
                // requests.
                MessageDigest sha = MessageDigest.getInstance("SHA-256");
                // SHA-256 gives 32 bytes, which encode to 44 Base64 characters. The result is
                // never blank, as ActivityMarker requires.
                return Base64.encode(sha.digest(token.getBytes(StandardCharsets.UTF_8)));
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException("Can't retrieve SHA-256 MessageDigest (should never happen)", e);
            }
        }
    }

    /**
     * Heaplet creating {@link AmSessionIdleTimeoutFilter} objects.
     */
    @TypeInfo(AmSessionIdleTimeoutFilterTypeProvider.class)
    public static class Heaplet extends GenericHeaplet {
        @Override
        public Object create() throws HeapException {
            AmService amService = config.get(CONFIG_AM_SERVICE)
                                        .required()
                                        .as(JsonValues.requiredHeapObject(heap, AmService.class));
            // The default expression reads the value of the first cookie whose name is the AM
            // service's cookie name.
            Expression<String> sessionToken = config.get(CONFIG_SESSION_TOKEN)
                                                    .defaultTo(String.format("${request.cookies['%s'][0].value}",
                                                               amService.getCookieName()))
                                                    .as(expression(String.class));
            // A configured filter replaces the default one. That filter is then solely responsible
            // for what is done to requests whose session was found invalid.
            Filter removeAmSessionFilter = Optional.ofNullable(config.get(CONFIG_REMOVE_AM_SESSION_FILTER)
                                                            .as(JsonValues.optionalHeapObject(heap, Filter.class)))
                    .orElseGet(() -> new RemoveAmSessionCookieFilter(amService.getCookieName()));
            CookieBuilder cookieBuilder = config.get(CONFIG_COOKIE).as(evaluatedWithHeapProperties())
                                                .as(node -> CookieBuilder.builder(node,
                                                                                  DEFAULT_MARKER_COOKIE_NAME,
                                                                                  DEFAULT_MARKER_COOKIE_PATH));
            SecretsProvider secretsProvider = config.get(CONFIG_SECRETS_PROVIDER)
                                                    .as(JsonValues.optional())
                                                    .map(LambdaExceptionUtils.rethrowFunction(
                                                            SecretsProviderHeaplet.secretsProvider(heap)))
                                                    .orElse(null);
            EncryptionMethod encryptionMethod = config.get(CONFIG_ENCRYPTION_METHOD)
                                                      .as(evaluatedWithHeapProperties())
                                                      .defaultTo(DEFAULT_ENCRYPTION_METHOD.getName())
                                                      .as(JsonValues.encryptionMethod());
            // One secret ID serves both purposes when it is set, so that secret must work for both
            // encryption and decryption. The two default IDs apply only when it is absent.
            JsonValue encryptionSecretId = config.get(CONFIG_ENCRYPTION_SECRET_ID).as(evaluatedWithHeapProperties());

            Clock clock = heap.get("Clock", Clock.class);
            Purpose<DataEncryptionKey> dataEncryptionKeyPurpose =
                    encryptionSecretId.defaultTo("session.idle.timeout.encryption.secret.id")
                                      .as(JsonValues.purposeOf(DataEncryptionKey.class))
                                      .withConstraints(SecretsUtils.allowedKeyType(KeyType.SECRET));
            Purpose<DataDecryptionKey> dataDecryptionKeyPurpose =
                    encryptionSecretId.defaultTo("session.idle.timeout.decryption.secret.id")
                                      .as(JsonValues.purposeOf(DataDecryptionKey.class))
                                      .withConstraints(SecretsUtils.allowedKeyType(KeyType.SECRET));

            // With a generated key, markers written before a route reload or by another instance
            // cannot be decrypted. They count as missing, and tracking restarts from AM's last
            // access time.
            if (secretsProvider == null) {
                try {
                    SecretBuilder symmetricKey = generateSymmetricKey();

                    secretsProvider = new SecretsProvider(clock);
                    // The same key is built for both purposes, so anything this instance encrypts
                    // it can also decrypt.
                    secretsProvider.useSpecificSecretForPurpose(dataEncryptionKeyPurpose,
                                                                symmetricKey.build(dataEncryptionKeyPurpose));
                    secretsProvider.useSpecificSecretForPurpose(dataDecryptionKeyPurpose,
                                                                symmetricKey.build(dataDecryptionKeyPurpose));
                } catch (NoSuchSecretException e) {
                    throw new HeapException("Can't generate random key", e);
                }
            }

           // With direct encryption the secret itself is the content key. Its length must suit the
           // encryption method, for example 256 bits for the default A256GCM, which is the size
           // generated below.
           EncryptedJwtFactory encryptedJwtFactory =
                   new EncryptedJwtFactory(JweAlgorithm.DIRECT,
                                           encryptionMethod,
                                           secretsProvider.createActiveReference(dataEncryptionKeyPurpose));

            JwtValidator jwtValidator = JwtValidator.builder(clock)
                                                    .jwt(new JweDecryptionConstraint(secretsProvider,
                                                                                     dataDecryptionKeyPurpose))
                                                    .build();

            StatelessActivityTracker tracker = new StatelessActivityTracker(cookieBuilder,
                                                                            encryptedJwtFactory,
                                                                            jwtValidator);
            Duration idleTimeout = config.get(CONFIG_IDLE_TIMEOUT)
                                         .as(evaluatedWithHeapProperties())
                                         .required()
                                         .as(JsonValues.javaDuration());
            UpdateTimeoutStrategy updateTimeoutStrategy = config.get(CONFIG_IDLE_TIMEOUT_UPDATE)
                                                                .as(evaluatedWithHeapProperties())
                                                                .defaultTo(DEFAULT_UPDATE_TIMEOUT_STRATEGY.name())
                                                                .as((JsonValueFunctions.enumConstant(
                                                                        UpdateTimeoutStrategy.class)));


            return new AmSessionIdleTimeoutFilter(sessionToken, amService.getSessionService(), tracker,
                                                  Sha256Digest.INSTANCE, clock, idleTimeout, updateTimeoutStrategy,
                    removeAmSessionFilter);
        }

        /**
         * Generates a random symmetric key. It will not survive route reload so session survival is not guaranteed.
         *
         * @return the generated secret
         */
        private SecretBuilder generateSymmetricKey() throws HeapException {
            try {
                KeyGenerator keyGen = KeyGenerator.getInstance("AES");
                keyGen.init(256);
                SecretKey secretKey = keyGen.generateKey();

                logger.warn("Session Idle Timeout has been enabled but no key has been configured "
                                    + "for securing the activity marker. A random key has been generated on the fly "
                                    + "but it means that this filter will only be able to handle activity markers "
                                    + "issued by this filter instance. The key will not survive a route reloading "
                                    + "or an IG restart. this setting is also not suitable "
                                    + "for clustered IG instances.");

                // The generated key never expires in the provider, so it stays active for as long
                // as this heaplet's objects live.
                return new SecretBuilder().expiresAt(Instant.MAX)
                                          .secretKey(secretKey).keyUsages(Set.of(KeyUsage.ENCRYPT, KeyUsage.DECRYPT));
            } catch (NoSuchAlgorithmException e) {
                throw new HeapException("Cannot build a random symmetric key for the activity tracker", e);
            }
        }
    }

    /**
     * Removes the AM session cookie from the request.
     */
    @VisibleForTesting
    static final class RemoveAmSessionCookieFilter implements Filter {
        private final String amSessionCookieName;

        RemoveAmSessionCookieFilter(String amSessionCookieName) {
            this.amSessionCookieName = amSessionCookieName;
        }

        @Override
        public Promise<Response, NeverThrowsException> filter(Context context, Request request, Handler next) {
            CookieHeader cookieHeader = CookieHeader.valueOf(request);

            // Every cookie with the AM cookie name is dropped, including duplicates. All other
            // cookies are kept in their order.
            List<Cookie> updatedCookies = cookieHeader.getCookies()
                                                      .stream()
                                                      .filter(cookie -> !amSessionCookieName.equals(cookie.getName()))
                                                      .toList();

            // The header is rewritten only when something was removed, so untouched requests keep
            // their original Cookie header.
            if (cookieHeader.getCookies().size() != updatedCookies.size()) {
                if (updatedCookies.isEmpty()) {
                    // When no cookies remain, the header is removed entirely rather than left
                    // empty.
                    request.getHeaders().remove("Cookie");
                } else {
                    request.getHeaders().put("Cookie", new CookieHeader(updatedCookies));
                }
                logger.debug("Removed AM session cookie '{}' from the request", amSessionCookieName);
            }

            return next.handle(context, request);
        }
    }
}
