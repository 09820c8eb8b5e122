/*
 * Authenticates HTTP requests with SPNEGO in two stages that must run in order. The pre-processing
 * filter takes the Negotiate credential from the Authorization header, base64-decodes it and
 * rejects NTLM tokens. It then passes the bytes to the next handler inside a KerberosTokenContext,
 * or answers 401 with a Negotiate challenge. process reads those bytes back, gets the service
 * Subject through a supplier wrapping ServiceLogin.login(), and accepts the token as that Subject
 * with GSS-API; the client principal is split at its last '@' into user and realm claims, with the
 * realm checked against the trusted set. A validation failure whose first GSSException cause
 * reports CREDENTIALS_EXPIRED triggers exactly one more attempt.
 */
package org.braledex.openig.assertion.plugin.kerberos;

import java.nio.charset.StandardCharsets;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.security.auth.Subject;

import org.braledex.http.Filter;
import org.braledex.http.header.AuthorizationHeader;
import org.braledex.http.header.MalformedHeaderException;
import org.braledex.http.header.WwwAuthenticateHeader;
import org.braledex.http.protocol.Headers;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Status;
import org.braledex.openig.assertion.IdentityAssertionClaims;
import org.braledex.openig.assertion.plugin.IdentityAssertionPlugin;
import org.braledex.openig.assertion.plugin.IdentityAssertionPluginException;
import org.braledex.openig.heap.GenericHeaplet;
import org.braledex.openig.heap.HeapException;
import org.braledex.openig.http.protocol.ResponseUtils;
import org.braledex.openig.model.type.service.TypeInfo;
import org.braledex.openig.tools.authentication.chf.AsyncRefreshableSupplier;
import org.braledex.openig.util.JsonValues;
import org.braledex.services.context.Context;
import org.braledex.util.Strings;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.encode.Base64;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of an {@link IdentityAssertionPlugin} that validates a Kerberos negotiated token using a JAAS
 * Subject, obtained by the implementation of {@link ServiceLogin#login()} to resolve an
 * {@link IdentityAssertionClaims} object.
 * <p>
 * The negotiation can be initiated by OpenIG if enabled by using the pre-processing capabilities of the plugin.
 * <p>
 * Additionally, it's possible to verify the received realm to be trusted.
 * <p>
 * <pre>
 *     {@code
 *     {
 *       "name": "mySPNEGOAuthenticator",
 *       "type": "KerberosIdentityAssertionPlugin",
 *       "config": {
 *         "serviceLogin": "myKeytabServiceAuthenticator",
 *         "trustedKerberosRealms": [
 *           "SALES.EXAMPLE.COM",
 *           "EXAMPLE.COM"
 *         ]
 *       }
 *     }
 *     }
 * </pre>
 *
 * @see ServiceLogin#login()
 */
public final class KerberosIdentityAssertionPlugin implements IdentityAssertionPlugin {

    /**
     * The leading bytes of an NTLM token.
     */
    private static final byte[] NTLMSSP = "NTLMSSP".getBytes(StandardCharsets.UTF_8);
    private static final Logger logger = LoggerFactory.getLogger(KerberosIdentityAssertionPlugin.class);
    private static final String CLAIM_REALM = "realm";
    private static final String NEGOTIATE_CHALLENGE = "Negotiate";
    private static final char REALM_SEPARATOR = '@';

    /**
     * A bare Negotiate challenge with no token in it. Rejected requests each get a fresh copy.
     */
    private static Response newUnauthorizedResponse() {
        return ResponseUtils.newEmptyResponse(Status.UNAUTHORIZED)
                            .putHeaders(new WwwAuthenticateHeader().addChallenge(NEGOTIATE_CHALLENGE,
                                                                                 null,
                                                                                 null));
    }

    /**
     * Case-insensitive ordering makes contains() ignore case, so a principal realm 'example.com'
     * matches a configured 'EXAMPLE.COM', and configured entries differing only in case collapse
     * into one.
     */
    private final Set<String> trustedKerberosRealms = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Wraps ServiceLogin.login() so the Subject is obtained with get(context) and can be discarded
     * with invalidate(); the lambda ignores its context argument.
     */
    private final AsyncRefreshableSupplier<Subject, IdentityAssertionPluginException> serviceLogin;

    private KerberosIdentityAssertionPlugin(final ServiceLogin serviceLogin,
                                            final List<String> trustedKerberosRealms) {
        Objects.requireNonNull(serviceLogin);
        this.serviceLogin = new AsyncRefreshableSupplier<>(context -> serviceLogin.login());
        // A null list fails with NullPointerException at construction; an empty list leaves the
        // set empty, which later means any realm is accepted.
        this.trustedKerberosRealms.addAll(Objects.requireNonNull(trustedKerberosRealms));
    }

    /**
     * Returns a filter that looks for an Authorization header carrying a Negotiate token.
     * <p>
     * If a usable Kerberos token is found, it is decoded and passed to the next handler in a
     * {@link KerberosTokenContext}; otherwise a 401 response with a Negotiate challenge is returned.
     *
     * @return the pre-processing Filter instance
     */
    @Override
    public Filter preProcessingFilter() {
        // Each step yields an empty Optional on failure (no or malformed header, another scheme,
        // undecodable, empty or NTLM token), and any of these falls through to orElseGet, so next
        // is not called and the client gets the challenge.
        return (context, request, next) -> authorizationHeaderCredentials(request.getHeaders())
                .flatMap(KerberosIdentityAssertionPlugin::decodeToken)
                .map(decodedToken -> next.handle(new KerberosTokenContext(context, decodedToken), request))
                .orElseGet(() -> Promises.newResultPromise(newUnauthorizedResponse()));
    }

    @Override
    public Promise<IdentityAssertionClaims, IdentityAssertionPluginException> process(final Context context,
                                                                                     final Request request) {
        // The KerberosTokenContext must have been placed in the chain by the pre-processing
        // filter; retry starts as true so one credential-expiry retry is allowed.
        return process(context, context.asContext(KerberosTokenContext.class).decodedToken(), true);
    }

    @VisibleForTesting
    static Optional<byte[]> decodeToken(String negotiatedToken) {
        // A null credential can arrive when the Negotiate header carries no token, and it is
        // treated like an undecodable one.
        if (negotiatedToken == null) {
            logger.warn("Negotiated token was null");
            return Optional.empty();
        }

        byte[] decodedToken = Base64.decode(negotiatedToken);
        // A null and a zero-length decode result are both treated as undecodable.
        if (decodedToken == null || decodedToken.length == 0) {
            logger.warn("Negotiated token could not be decoded");
            return Optional.empty();
        }

        // NTLM token?
        if (decodedToken.length >= NTLMSSP.length) {
            // Tokens shorter than the seven-byte marker cannot be NTLM and skip the check; for
            // longer ones only the first seven bytes are compared, so any token starting with
            // 'NTLMSSP' is rejected.
            byte[] leadingBytes = new byte[NTLMSSP.length];
            System.arraycopy(decodedToken, 0, leadingBytes, 0, NTLMSSP.length);
            if (Arrays.equals(leadingBytes, NTLMSSP)) {
                logger.warn("NTLM tokens are not supported");
                return Optional.empty();
            }
        }

        return Optional.of(decodedToken);
    }

    private Promise<IdentityAssertionClaims, IdentityAssertionPluginException> process(Context context,
                                                                                       byte[] decodedToken,
                                                                                       boolean retry) {
        // Failures from either obtaining the Subject or validating the token reach thenCatchAsync,
        // which either retries once or passes the exception on unchanged.
        return serviceLogin.get(context)
                           .then((Subject serviceSubject) -> identityAssertionClaims(serviceSubject, decodedToken))
                           .thenCatchAsync(exception -> retry
                                   ? retrySubject(context, decodedToken, exception)
                                   : Promises.newExceptionPromise(exception));
    }

    private Promise<IdentityAssertionClaims, IdentityAssertionPluginException> retrySubject(Context context,
                                                                                            byte[] decodedToken,
                                                                                            IdentityAssertionPluginException e) {

        // The cached Subject is invalidated for every failure that reaches here, including ones
        // that are not credential expiry; only expiry leads to an immediate second attempt.
        serviceLogin.invalidate();
        if (!serviceCredentialsHaveExpired(e)) {
            return Promises.newExceptionPromise(e);
        }
        logger.debug("The service credentials have expired, attempting to refresh subject");
        // retry is false on this pass, so a second failure goes straight back to the caller,
        // capping the work at two validation attempts per request.
        return process(context, decodedToken, false);
    }

    private IdentityAssertionClaims identityAssertionClaims(Subject serviceSubject, byte[] decodedToken)
            throws IdentityAssertionPluginException {

        return validateRealmAndGenerateClaims(validateDecodedToken(serviceSubject, decodedToken), trustedKerberosRealms);
    }

    private boolean serviceCredentialsHaveExpired(IdentityAssertionPluginException e) {
        // The first GSSException found in the cause chain decides the result and deeper ones are
        // never consulted; for example wrapper, then PrivilegedActionException, then GSSException
        // with CREDENTIALS_EXPIRED yields true.
        for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause()) {
            if (cause instanceof GSSException) {
                GSSException ge = (GSSException) cause;
                return ge.getMajor() == GSSException.CREDENTIALS_EXPIRED;
            }
        }
        return false;
    }

    private String validateDecodedToken(Subject serviceSubject, byte[] decodedToken)
            throws IdentityAssertionPluginException {

        if (logger.isDebugEnabled()) { // Avoid expensive join unless debug logging is enabled
            logger.debug("Service subject identified as: {}",
                         serviceSubject.getPrincipals()
                                       .stream()
                                       .map(p -> p.getClass().getSimpleName() + ":" + p.getName())
                                       .collect(Collectors.joining(", ")));
        }

        try {
            // The acceptor runs inside doAs so the null (default) credential passed below is
            // resolved against the service Subject obtained from the login.
            return Subject.doAs(serviceSubject, (PrivilegedExceptionAction<String>) () -> {
                GSSContext gssContext = null;
                try {
                    // Pass in null GSSCredential which results in using the default credential
                    gssContext = GSSManager.getInstance().createContext((GSSCredential) null);
                    // Any output token returned by acceptSecContext is discarded, so a token that
                    // needs another round trip leaves the context unestablished.
                    gssContext.acceptSecContext(decodedToken, 0, decodedToken.length);
                    // Only single-exchange contexts are supported.
                    if (!gssContext.isEstablished()) {
                        throw new IdentityAssertionPluginException("Could not establish a GSSContext");
                    }
                    // The source name is the authenticated client principal, parsed next into user
                    // and realm.
                    return gssContext.getSrcName().toString();
                } finally {
                    // Disposal runs whether acceptance succeeded or threw, and its own failures
                    // are only logged so they cannot replace the result or the original exception.
                    silentlyDispose(gssContext);
                }
            });
        } catch (PrivilegedActionException e) {
            // Expired service credentials are detected by the caller, which refreshes the subject and retries.
            throw new IdentityAssertionPluginException(e);
        }
    }

    /**
     * Null is tolerated because createContext may throw before gssContext is assigned.
     */
    private static void silentlyDispose(GSSContext gssContext) {
        if (gssContext != null) {
            try {
                gssContext.dispose();
            } catch (GSSException e) {
                logger.debug("There was an issue disposing of the GSSContext, ignoring.", e);
            }
        }
    }

    @VisibleForTesting
    static IdentityAssertionClaims validateRealmAndGenerateClaims(String userPrincipal,
                                                                  Set<String> trustedKerberosRealms)
            throws IdentityAssertionPluginException {

        // Checks run in order (empty principal, missing '@', blank realm, untrusted realm) and the
        // first failing one throws.
        if (Strings.isNullOrEmpty(userPrincipal)) {
            throw new IdentityAssertionPluginException("The userPrincipal '" + userPrincipal + "' was null or empty");
        }

        int index = userPrincipal.lastIndexOf(REALM_SEPARATOR);

        if (index == -1) {
            throw new IdentityAssertionPluginException("No realm part found in userPrincipal '" + userPrincipal + "'");
        }

        String realmPart = userPrincipal.substring(index + 1);

        // A trailing separator, as in 'alice@', leaves an empty realm that is rejected here.
        if (Strings.isBlank(realmPart)) {
            throw new IdentityAssertionPluginException("The userPrincipal '" + userPrincipal + "' had an empty realm "
                                                               + "part");
        }
        // An empty set of trusted realms accepts any realm.
        if (!trustedKerberosRealms.isEmpty() && !trustedKerberosRealms.contains(realmPart)) {
            throw new IdentityAssertionPluginException("The user's realm '" + realmPart + "' was not trusted");
        }

        String userPart  = userPrincipal.substring(0, index);

        logger.debug("userPrincipal `{}` is composed of user `{}` and realm `{}`", userPrincipal, userPart, realmPart);

        // The realm goes into the claims under the key 'realm'; Map.of builds an immutable map.
        return new IdentityAssertionClaims(userPart, Map.of(CLAIM_REALM, realmPart));
    }

    @VisibleForTesting
    static Optional<String> authorizationHeaderCredentials(Headers headers) {
        AuthorizationHeader authorizationHeader;
        try {
            // An unparsable header is handled like an absent one, so the filter answers with a
            // challenge rather than an error.
            authorizationHeader = headers.get(AuthorizationHeader.class);
            if (authorizationHeader == null) {
                return Optional.empty();
            }
        } catch (MalformedHeaderException e) {
            logger.debug("Malformed Authorization header, treating it as missing header.", e);
            return Optional.empty();
        }

        // The scheme comparison ignores case, so 'negotiate' is accepted while schemes such as
        // Basic give an empty result.
        if (!NEGOTIATE_CHALLENGE.equalsIgnoreCase(authorizationHeader.getType())) {
            logger.debug("AuthorizationHeader type wasn't Negotiate, it was: {}", authorizationHeader.getType());
            return Optional.empty();
        }
        return Optional.of(authorizationHeader.getCredentials());
    }

    /**
     * See the {@link KerberosIdentityAssertionPlugin} documentation for details regarding the config object.
     */
    @TypeInfo(KerberosIdentityAssertionPluginTypeProvider.class)
    public static class Heaplet extends GenericHeaplet {

        /**
         * Config keys read by create(); they match the attribute names registered by
         * KerberosIdentityAssertionPluginTypeProvider.
         */
        static final String CONFIG_SERVICE_LOGIN = "serviceLogin";
        static final String CONFIG_TRUSTED_KERBEROS_REALMS = "trustedKerberosRealms";


        /**
         * @return Returns an instance of {@link KerberosIdentityAssertionPlugin}
         * @throws HeapException If any configurable directive under config has an error.
         */
        @Override
        public Object create() throws HeapException {
            // Resolved as a heap object reference; required() makes a missing entry a
            // configuration error.
            ServiceLogin serviceLogin =
                    config.get(CONFIG_SERVICE_LOGIN).required()
                          .as(JsonValues.requiredHeapObject(heap, ServiceLogin.class));
            // Realm strings may use heap property expressions; an absent entry becomes an empty
            // list, under which every realm is trusted.
            final List<String> trustedKerberosRealms =
                    config.get(CONFIG_TRUSTED_KERBEROS_REALMS)
                          .as(evaluatedWithHeapProperties())
                          .defaultTo(Collections.emptyList())
                          .asList(String.class);
            return new KerberosIdentityAssertionPlugin(serviceLogin, trustedKerberosRealms);
        }
    }

}
