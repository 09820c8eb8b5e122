/*
 * Wraps two authentication services and tries the primary first. If the primary fails with an
 * UnrecoverableAuthenticationException or a runtime exception, the same request is retried on the
 * secondary. A shared flag is then set so every later call goes straight to the secondary. The
 * flag is never cleared, so the switch lasts for the life of the instance.
 */
package org.braledex.openig.tools.authentication;

import org.braledex.secrets.GenericSecret;
import org.braledex.secrets.SecretReference;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class FallbackAuthenticationService implements AuthenticationService {

    private static final Logger logger = LoggerFactory.getLogger(FallbackAuthenticationService.class);

    private final AuthenticationService primaryService;
    private final AuthenticationService secondaryService;
    /**
     * Volatile so that a switch made on one thread is seen by calls on other threads. Calls
     * already running on the primary before the flag is set may still each fall back on their own.
     */
    private volatile boolean useSecondary;

    FallbackAuthenticationService(final AuthenticationService primaryService,
                                  final AuthenticationService secondaryService) {
        this.primaryService = primaryService;
        this.secondaryService = secondaryService;
    }

    @Override
    public Promise<SsoToken, AuthenticationException> authenticate(Context context, String username, SecretReference<GenericSecret> passwordRef) {
        if (useSecondary) {
            logger.trace("Delegating to secondary authentication");
            return secondaryService.authenticate(context, username, passwordRef);
        } else {
            return primaryService.authenticate(context, username, passwordRef)
                                 .thenCatchAsync(e -> {
                                     // Recoverable AuthenticationExceptions, e.g. from a 500
                                     // response, are passed through unchanged and leave the
                                     // primary in use.
                                     if (e instanceof UnrecoverableAuthenticationException) {
                                         return secondary(context, username, passwordRef, e);
                                     }
                                     return Promises.newExceptionPromise(e);
                                 })
                                 .thenCatchRuntimeExceptionAsync(e -> secondary(context,
                                                                                username,
                                                                                passwordRef,
                                                                                e));
        }
    }

    private Promise<SsoToken, AuthenticationException> secondary(Context context,
                                                                 String username,
                                                                 SecretReference<GenericSecret> passwordRef,
                                                                 Exception primaryException) {
        logger.debug("Delegating to secondary authentication, primary authentication failed.", primaryException);
        // Set before delegating, so the switch holds even if the secondary also fails.
        useSecondary = true;
        return secondaryService.authenticate(context, username, passwordRef);
    }

}
