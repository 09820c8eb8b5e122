package org.braledex.openig.openam;

import static java.util.Objects.requireNonNull;
import static org.braledex.json.jose.jwe.EncryptionMethod.A128CBC_HS256;
import static org.braledex.openig.el.Bindings.bindings;
import static org.braledex.openig.http.protocol.ResponseUtils.newEmptyResponseAsync;
import static org.braledex.openig.http.protocol.ResponseUtils.newIllegalStateExceptionPromise;
import static org.braledex.openig.util.JsonValues.purposeOf;
import static org.braledex.openig.util.JsonValues.requiredHeapObject;
import static org.braledex.secrets.Purpose.purpose;
import static org.braledex.util.promise.Promises.newExceptionPromise;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.spec.InvalidParameterSpecException;
import java.time.Clock;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.Optional;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.SecretKeySpec;

import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Status;
import org.braledex.json.jose.builders.JwtBuilderFactory;
import org.braledex.json.jose.exceptions.JwtRuntimeException;
import org.braledex.json.jose.jwe.EncryptedJwt;
import org.braledex.json.jose.jwe.JweAlgorithm;
import org.braledex.json.jose.jwe.JweHeader;
import org.braledex.openig.el.Expression;
import org.braledex.openig.heap.GenericHeaplet;
import org.braledex.openig.heap.HeapException;
import org.braledex.openig.model.type.service.NoTypeInfo;
import org.braledex.openig.secrets.SecretsProviderHeaplet;
import org.braledex.openig.tools.am.AmService;
import org.braledex.openig.tools.session.SessionInfo;
import org.braledex.openig.tools.session.SessionService;
import org.braledex.secrets.GenericSecret;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.SecretBuilder;
import org.braledex.secrets.SecretStore;
import org.braledex.secrets.SecretsProvider;
import org.braledex.secrets.keys.DataDecryptionKey;
import org.braledex.secrets.keys.KeyUsage;
import org.braledex.services.context.Context;
import org.braledex.util.AsyncFunction;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.encode.Base64;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This filter captures the password in clear text from AM and exposes it through a
 * {@link CapturedUserPasswordContext}. The filter expects the SSO token to be available, and the
 * encrypted password to be present in the AM session properties.
 */
public class CapturedUserPasswordFilter implements Filter {

    private static final Logger logger = LoggerFactory.getLogger(CapturedUserPasswordFilter.class);
    private static final String DES_ECB_NO_PADDING = "DES/ECB/NoPadding";
    private static final String PROPERTIES = "properties";
    private static final String PASSWORD_ATTRIBUTE = "sunIdentityUserPassword";
    static final String CONFIG_SECRETS_PROVIDER = "secretsProvider";
    private final Expression<String> ssoToken;
    private final SessionService sessionService;
    private final DecryptionStrategy decryptionStrategy;

    /**
     * Create a {@link CapturedUserPasswordFilter}.
     *
     * @param ssoToken
     *            {@link Expression} expression resolving to the SSO Token
     * @param sessionService
     *            {@link SessionService} to query AM's session endpoint.
     * @param decryptionStrategy
     *            {@link DecryptionStrategy} used to decrypt the captured password
     */
    CapturedUserPasswordFilter(final Expression<String> ssoToken, final SessionService sessionService,
            final DecryptionStrategy decryptionStrategy) {
        this.ssoToken = requireNonNull(ssoToken);
        this.sessionService = requireNonNull(sessionService);
        this.decryptionStrategy = requireNonNull(decryptionStrategy);
    }

    @Override
    public Promise<Response, NeverThrowsException> filter(final Context context,
                                                          final Request request,
                                                          final Handler next) {
        return ssoToken.evalAsync(bindings(context, request))
                       .thenAsync(token -> {
                           if (token == null) {
                               logger.error("SSO Token expression ({}) has evaluated to null", ssoToken);
                               return newEmptyResponseAsync(Status.BAD_REQUEST);
                           } else {
                               return sessionService.getSessionInfo(context, token)
                                                    .thenAsync(handleSessionInfo(context, request, next),
                                                               exception -> newIllegalStateExceptionPromise(exception));
                           }
                       });
    }

    private AsyncFunction<Optional<SessionInfo>, Response, NeverThrowsException> handleSessionInfo(final Context context,
                                                                                                   final Request request,
                                                                                                   final Handler next) {
        return sessionInfo -> sessionInfo
                .map(ssoTokenInfo -> {
                    String encryptedPassword = ssoTokenInfo.getRawInfo()
                                                           .get(PROPERTIES)
                                                           .get(PASSWORD_ATTRIBUTE)
                                                           .asString();
                    if (encryptedPassword == null) {
                        return errorResponse("The password is not present in the session info. "
                                                     + "This could be an AM configuration issue.");
                    }
                    return handleNext(context, request, next, encryptedPassword);
                })
                .orElseGet(() -> newEmptyResponseAsync(Status.UNAUTHORIZED));
    }

    private Promise<Response, NeverThrowsException> handleNext(Context context,
                                                               Request request,
                                                               Handler next,
                                                               String encryptedPassword) {
        return decryptionStrategy.decrypt(encryptedPassword)
                                 .thenAsync(password -> {
                                     Context newContext = new CapturedUserPasswordContext(context, password);
                                     return next.handle(newContext, request)
                                                .thenOnResult(response -> Arrays.fill(password, (byte) 0));
                                 },
                                            error -> errorResponse("Unable to decrypt the password.",
                                                                   error));
    }

    private Promise<Response, NeverThrowsException> errorResponse(final String errorMessage) {
        return errorResponse(errorMessage, null);
    }

    private Promise<Response, NeverThrowsException> errorResponse(final String errorMessage,
            final Exception exception) {
        return newIllegalStateExceptionPromise(errorMessage, exception);
    }

    /** Creates and initializes {@link CapturedUserPasswordFilter} objects. */
    @NoTypeInfo
    public static class Heaplet extends GenericHeaplet {

        @Override
        public Object create() throws HeapException {
            Expression<String> ssoToken =
                    config.get("ssoToken").required().as(expression(String.class));
            String keyType =
                    config.get("keyType").as(evaluatedWithHeapProperties()).required().asString();

            if ("DES".equalsIgnoreCase(keyType)) {
                logger.warn("For security reasons the 'DES' key type algorithm is deprecated"
                        + " and will be removed in future versions");
            }

            final SecretsMaterials secretsMaterials = getSecretsMaterials(keyType);

            AmService amService =
                    config.get("amService").as(requiredHeapObject(heap, AmService.class));

            return new CapturedUserPasswordFilter(ssoToken,
                                                  amService.getSessionService(),
                                                  DecryptionStrategy.create(keyType,
                                                                            secretsMaterials.secretsProvider,
                                                                            secretsMaterials.secretId));
        }

        /**
         * Builds a secrets provider resolving the decryption key from the configured secrets provider,
         * falling back to a generic secret with the same label.
         */
        private SecretsMaterials getSecretsMaterials(String keyType) throws HeapException {
            final Purpose<DataDecryptionKey> keySecretId = config.get("keySecretId").required().as(purposeOf(DataDecryptionKey.class));
            final SecretsProvider delegate = config.get(CONFIG_SECRETS_PROVIDER).required()
                                                   .as(SecretsProviderHeaplet.secretsProvider(heap));
            final Purpose<GenericSecret> fallbackPurpose = purpose(keySecretId.getLabel(), GenericSecret.class);
            SecretStore<DataDecryptionKey> store = new DataDecryptionKeyWithGenericFallbackSecretsStore(delegate,
                                                                                                        keyType,
                                                                                                        keySecretId,
                                                                                                        fallbackPurpose);

            final SecretsProvider secretsProvider = new SecretsProvider(heap.get("Clock", Clock.class))
                    .setActiveStore(store, keySecretId);
            return new SecretsMaterials(secretsProvider, keySecretId);
        }

        private DataDecryptionKey toDataDecryptionKey(final String keyType,
                                                      final byte[] secretKey,
                                                      final Purpose<DataDecryptionKey> purpose) throws HeapException {
            if (secretKey == null || secretKey.length == 0) {
                throw new HeapException("Invalid shared secret configuration");
            }
            try {
                return new SecretBuilder().secretKey(new SecretKeySpec(secretKey, keyType))
                                          .keyUsages(Collections.singleton(KeyUsage.DECRYPT))
                                          .expiresAt(Instant.MAX)
                                          .build(purpose);
            } catch (NoSuchSecretException e) {
                throw new HeapException("Unable to build the data decryption key", e);
            }
        }
    }

    private record SecretsMaterials(SecretsProvider secretsProvider,
                                    Purpose<DataDecryptionKey> secretId) {
        private SecretsMaterials {
            requireNonNull(secretsProvider);
            requireNonNull(secretId);
        }
    }

    @VisibleForTesting
    abstract static class DecryptionStrategy {

        protected final SecretsProvider secretsProvider;
        protected final Purpose<DataDecryptionKey> secretId;

        private DecryptionStrategy(SecretsProvider secretsProvider, Purpose<DataDecryptionKey> secretId) {
            this.secretsProvider = requireNonNull(secretsProvider);
            this.secretId = requireNonNull(secretId);
        }

        /**
         * Decrypts the given cipher text.
         *
         * @param cipherText string containing the cipher text
         * @return decrypted value
         */
        abstract Promise<byte[], GeneralSecurityException> decrypt(String cipherText);

        static DecryptionStrategy create(String keyType,
                                         SecretsProvider secretsProvider,
                                         Purpose<DataDecryptionKey> secretId) {
            return "DES".equalsIgnoreCase(keyType) ? new LegacyDesCipherDecryptionStrategy(secretsProvider, secretId)
                    : new JwtCipherDecryptionStrategy(secretsProvider, secretId);
        }
    }

    @VisibleForTesting
    static class JwtCipherDecryptionStrategy extends DecryptionStrategy {

        JwtCipherDecryptionStrategy(SecretsProvider secretsProvider,
                                    Purpose<DataDecryptionKey> secretId) {
            super(secretsProvider, secretId);
        }

        @Override
        public Promise<byte[], GeneralSecurityException> decrypt(final String cipherText) {
            try {
                final EncryptedJwt jwt = new JwtBuilderFactory().reconstruct(cipherText, EncryptedJwt.class);

                // Validates the algorithm
                JweHeader header = jwt.getHeader();
                if (header.getAlgorithm() != JweAlgorithm.DIRECT || header.getEncryptionMethod() != A128CBC_HS256) {
                    return newExceptionPromise(new InvalidParameterSpecException("Incorrect JWT encryption algorithm"));
                }

                return jwt.decrypt(secretsProvider, secretId)
                          .then(decryptedJwt -> decryptedJwt.getClaimsSet().getClaim("password", String.class)
                                                            .getBytes(StandardCharsets.UTF_8),
                                JwtCipherDecryptionStrategy::onException);
            } catch (JwtRuntimeException e) {
                // Thrown if something went wrong during the reconstruction
                return newExceptionPromise(new GeneralSecurityException(e));
            }
        }

        private static byte[] onException(final Exception exception) throws GeneralSecurityException {
            throw new GeneralSecurityException("An error occurred when trying to decrypt the JWT", exception);
        }

    }

    @Deprecated(since = "7.2.0")
    @VisibleForTesting
    static class LegacyDesCipherDecryptionStrategy extends DecryptionStrategy {

        LegacyDesCipherDecryptionStrategy(SecretsProvider secretsProvider, Purpose<DataDecryptionKey> secretId) {
            super(secretsProvider, secretId);
        }

        @Override
        public Promise<byte[], GeneralSecurityException> decrypt(final String cipherText) {
            byte[] bytes = Base64.decode(cipherText);
            return secretsProvider.getValidSecrets(secretId)
                                  // Each valid key is tried in turn; the first successful decryption wins
                                  .then(items -> items.map(key ->
                                                                   key.getCipher(DES_ECB_NO_PADDING))
                                                      .map(cipher ->
                                                                   tryDecrypt(cipher, bytes))
                                                      .filter(Optional::isPresent)
                                                      .map(Optional::get)
                                                      .findFirst()
                                                      .orElseThrow(GeneralSecurityException::new),
                                       NeverThrowsException.neverThrown());
        }

        private static Optional<byte[]> tryDecrypt(final Cipher cipher, final byte[] bytes) {
            try {
                return Optional.of(cipher.doFinal(bytes));
            } catch (IllegalBlockSizeException | BadPaddingException exception) {
                logger.debug("Invalid padding or block when decrypting password", exception);
                return Optional.empty();
            }
        }
    }
}
