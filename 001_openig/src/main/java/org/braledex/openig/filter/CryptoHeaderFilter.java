/*
 * Encrypts or decrypts the values of a configured set of headers, either on the request before it
 * goes to the next handler or on the response after that handler returns. filter picks the message
 * by messageType, and process starts one promise per configured header name. processHeader removes
 * each header and puts it back with every value passed through the operation function that
 * setOperation bound to encrypt or decrypt. Encryption uses the active key from a secret reference
 * and Base64-encodes the cipher output; decryption Base64-decodes the value and tries candidate
 * keys until one succeeds. Key and cipher failures are logged and turned into an empty value
 * rather than a rejected promise. The nested Heaplet builds the filter from JSON config, using
 * either a secrets provider or a raw Base64 key.
 */
package org.braledex.openig.filter;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.http.protocol.Header;
import org.braledex.http.protocol.Headers;
import org.braledex.http.protocol.Message;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.util.CaseInsensitiveSet;
import org.braledex.json.JsonValue;
import org.braledex.json.JsonValueException;
import org.braledex.json.JsonValueFunctions;
import org.braledex.openig.heap.GenericHeaplet;
import org.braledex.openig.heap.HeapException;
import org.braledex.openig.model.type.service.NoTypeInfo;
import org.braledex.openig.secrets.SecretsProviderHeaplet;
import org.braledex.openig.util.JsonValues;
import org.braledex.openig.util.MessageType;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.SecretBuilder;
import org.braledex.secrets.SecretReference;
import org.braledex.secrets.SecretsProvider;
import org.braledex.secrets.keys.DataDecryptionKey;
import org.braledex.secrets.keys.DataEncryptionKey;
import org.braledex.secrets.keys.KeyUsage;
import org.braledex.services.context.Context;
import org.braledex.util.LambdaExceptionUtils;
import org.braledex.util.encode.Base64;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.PromiseImpl;
import org.braledex.util.promise.Promises;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A CryptoHeaderFilter is an {@link Filter} that either encrypt or decrypt one or more headers of either a {@link
 * Request} or a {@link Response}.
 *
 * @deprecated CryptoHeaderFilter is deprecated and will be removed in future versions.
 */
@Deprecated(since = "7.0.0")
public class CryptoHeaderFilter implements Filter {

    private static final Logger logger = LoggerFactory.getLogger(CryptoHeaderFilter.class);
    /**
     * Stands in for any value that could not be transformed, so a failed header keeps its name but
     * carries an empty value instead of disappearing.
     */
    private static final String EMPTY = "";

    /**
     * The default algorithm to encrypt or decrypt the headers.
     */
    public static final String DEFAULT_ALGORITHM = "AES/ECB/PKCS5Padding";

    /**
     * Chooses which message is processed; when it is null, filter touches neither the request nor
     * the response.
     */
    private MessageType messageType;
    /**
     * Maps one header value to its transformed value; it is set only through setOperation and must
     * be set before filter runs, because processHeader applies it without a null check.
     */
    private Function<String, Promise<String, NeverThrowsException>> operation;
    private String algorithm;
    private SecretReference<DataEncryptionKey> dataEncryptionKeyReference;
    /**
     * Called once per decrypted value, so each value is tried against whatever key set the
     * supplier returns at that moment.
     */
    private Supplier<Promise<Stream<DataDecryptionKey>, NeverThrowsException>> decryptionKeys;
    private Charset charset;
    /**
     * Case-insensitive, so "X-Token" and "x-token" count as one entry and are processed once.
     */
    private final Set<String> headers = new CaseInsensitiveSet();

    /**
     * Sets the reference to the {@link DataEncryptionKey} used for encryption.
     *
     * @param dataEncryptionKeyReference
     *         The reference to a {@link DataEncryptionKey}
     */
    public void setDataEncryptionKeyReference(final SecretReference<DataEncryptionKey> dataEncryptionKeyReference) {
        this.dataEncryptionKeyReference = dataEncryptionKeyReference;
    }

    /**
     * Sets a {@link Supplier} of candidate {@link DataDecryptionKey}s required to decrypt encrypted headers.
     *
     * @param decryptionKeys
     *         A {@link Supplier} of candidate {@link DataDecryptionKey}
     */
    public void setDecryptionKeys(final Supplier<Promise<Stream<DataDecryptionKey>, NeverThrowsException>> decryptionKeys) {
        this.decryptionKeys = decryptionKeys;
    }

    /**
     * Sets the operation to perform on the selected headers.
     *
     * @param operation
     *         the operation
     */
    public void setOperation(final Operation operation) {
        // Any value other than ENCRYPT, including null, selects decrypt.
        this.operation = operation == Operation.ENCRYPT ? this::encrypt : this::decrypt;
    }

    /**
     * Sets the message type to select on which type of message should the selected headers be encrypted or decrypted.
     *
     * @param messageType
     *         The type of message ({@code REQUEST} or {@code RESPONSE})
     */
    public void setMessageType(final MessageType messageType) {
        this.messageType = messageType;
    }

    /**
     * Sets the cryptographic algorithm to use.
     *
     * @param algorithm
     *         The cryptographic algorithm to use
     */
    public void setAlgorithm(final String algorithm) {
        this.algorithm = algorithm;
    }

    /**
     * Sets the default encoding to use for decrypted headers. The charset is also used for encryption.
     *
     * @param charset
     *         The encoding to use for decrypted header
     */
    public void setCharset(final Charset charset) {
        this.charset = charset;
    }

    /**
     * Returns a modifiable case-insensitive header list to add the name of the target headers to process.
     *
     * @return A set of case-insensitive header names.
     */
    public Set<String> getHeaders() {
        return headers;
    }

    /**
     * Completes with null once every per-header promise has completed; since processHeader always
     * resolves its promise, a bad header cannot stop the message from going on.
     */
    private Promise<Void, NeverThrowsException> process(final Message<?> message) {
        final Headers messageHeaders = message.getHeaders();
        final List<Promise<Void, NeverThrowsException>> promises = headers.stream()
                                                                          .map(header -> processHeader(messageHeaders, header))
                                                                          .collect(Collectors.toList());

        // A separate promise hides the list result of Promises.when behind Void, which is all the
        // callers need.
        final PromiseImpl<Void, NeverThrowsException> result = PromiseImpl.create();
        Promises.when(promises)
                .thenOnResult(ignored -> result.handleResult(null));
        return result;
    }

    private Promise<Void, NeverThrowsException> processHeader(final Headers messageHeaders,
                                                              final String headerName) {
        // Resolved exactly when this header has been rewritten or found absent, which is what
        // process waits for.
        final PromiseImpl<Void, NeverThrowsException> result = PromiseImpl.create();
        final Header header = messageHeaders.get(headerName);
        // An absent header is skipped and not created, so configuring a name that the message
        // lacks has no effect.
        if (header != null) {
            // Get the header values.
            final List<String> headerValues = header.getValues();

            // Remove the old header representation.
            messageHeaders.remove(headerName);

            // Each value of a multi-valued header is transformed on its own, so a header with two
            // values ends up with two separate ciphertexts or plaintexts.
            final List<Promise<String, NeverThrowsException>> promises = headerValues.stream()
                                                                                     .map(operation)
                                                                                     .collect(Collectors.toList());
            Promises.when(promises)
                    .then(out -> messageHeaders.put(headerName, out))
                    .thenOnRuntimeException(e -> {
                        logger.error("RuntimeException caught", e);
                        messageHeaders.put(headerName, Collections.singletonList(EMPTY));
                        result.handleResult(null);
                    })
                    .thenOnResult(ignored -> result.handleResult(null));
        } else {
            result.handleResult(null);
        }
        return result;
    }

    /**
     * Expects the value to be Base64 text of the kind encrypt produces; the bytes are decoded once
     * and reused for every candidate key.
     */
    private Promise<String, NeverThrowsException> decrypt(final String value) {
        final byte[] cipherText = Base64.decode(value);
        return decryptionKeys.get()
                             .then(keys -> decryptWithAnyValidKey(cipherText, keys))
                             .then(logErrorIfNoDecryptionKeyFound());
    }

    /**
     * The stream is lazy, so keys are tried in the supplier's order and those after the first
     * successful doFinal are never tried. The decrypted bytes are decoded with charset and
     * trimmed. If the stream is empty or every key fails, the result is null, which the next step
     * handles.
     */
    private String decryptWithAnyValidKey(byte[] cipherText, Stream<DataDecryptionKey> decryptionKeys) {
        return decryptionKeys.map(dataDecryptionKey -> encryptOrDecrypt(dataDecryptionKey.getCipher(algorithm),
                                                                        cipherText))
                             .filter(Result::isSuccess)
                             .map(Result::getValue)
                             .map(bytes -> new String(bytes, charset).trim())
                             .findFirst()
                             .orElse(null);
    }

    /**
     * Turns a GeneralSecurityException, such as a padding or block-size error, into a Result
     * holding null, so callers test isSuccess instead of catching; each failed key attempt is
     * logged here.
     */
    private Result encryptOrDecrypt(final Cipher cipher, final byte[] input) {
        try {
            return new Result(cipher.doFinal(input));
        } catch (final GeneralSecurityException e) {
            logger.error("Unable to encrypt/decrypt text", e);
            return new Result(null);
        }
    }

    /**
     * Converts the null that means no key worked into EMPTY after logging once; a real plaintext
     * passes through unchanged.
     */
    private org.braledex.util.Function<String, String, NeverThrowsException> logErrorIfNoDecryptionKeyFound() {
        return result -> {
            if (result == null) {
                logger.error("No key found to decrypt the header");
                return EMPTY;
            }
            return result;
        };
    }

    /**
     * Missing secrets are mapped to a failed Result by onException, so the chain always reaches
     * the last step and yields either Base64 ciphertext or EMPTY. For example, with the default
     * AES/ECB/PKCS5Padding, the 5-byte UTF-8 value "hello" pads to one 16-byte block, which Base64
     * renders as 24 characters.
     */
    private Promise<String, NeverThrowsException> encrypt(final String value) {
        return dataEncryptionKeyReference.getAsync()
                                         .then(doEncrypt(value), onException())
                                         .then(result -> {
                                             if (result.isSuccess()) {
                                                 return Base64.encode(result.getValue()).trim();
                                             }
                                             return EMPTY;
                                         });
    }

    private org.braledex.util.Function<DataEncryptionKey, Result, NeverThrowsException> doEncrypt(final String value) {
        // The value is encoded with charset when this function is built, before the key is
        // resolved; the same charset is later used to decode decrypted bytes.
        final byte[] bytes = value.getBytes(charset);
        return dataEncryptionKey -> encryptOrDecrypt(dataEncryptionKey.getCipher(algorithm), bytes);
    }

    /**
     * Only NoSuchSecretException from resolving the encryption key reaches this handler; it yields
     * the same failed Result as a cipher error.
     */
    private org.braledex.util.Function<NoSuchSecretException, Result, NeverThrowsException> onException() {
        return exception -> {
            logger.error("No key found to encrypt the header");
            return new Result(null);
        };
    }

    /**
     * For REQUEST, next is called only after every configured request header has been processed.
     * For RESPONSE, the request passes unchanged and the response is returned only after its
     * headers are processed.
     */
    @Override
    public Promise<Response, NeverThrowsException> filter(final Context context, final Request request,
                                                          final Handler next) {
        // Both branches give a promise of the request, so the call to next below is written once
        // for either mode.
        final Promise<Request, NeverThrowsException> requestPromise;
        if (messageType == MessageType.REQUEST) {
            requestPromise = process(request).then(ignore -> request);
        } else {
            requestPromise = Promises.newResultPromise(request);
        }
        Promise<Response, NeverThrowsException> promise =
                requestPromise.thenAsync(nextRequest -> next.handle(context, nextRequest));
        if (messageType == MessageType.RESPONSE) {
            return promise.thenAsync(response -> process(response).then(ignore -> response));
        }
        return promise;
    }

    /**
     * The kind of cipher operation.
     */
    public enum Operation {
        /** Full encryption. */
        ENCRYPT,
        /** Full decryption. */
        DECRYPT
    }

    /**
     * Creates and initializes a CryptoHeaderFilter {@link Heaplet}.
     */
    @NoTypeInfo
    public static class Heaplet extends GenericHeaplet {

        private static final String KEY_SECRET_ID = "keySecretId";
        private static final String KEY = "key";
        private static final String KEY_TYPE = "keyType";

        /**
         * messageType and operation are required; algorithm defaults to AES/ECB/PKCS5Padding,
         * charset to UTF-8, and headers to an empty list, which leaves every message unchanged.
         */
        @Override
        public Object create() throws HeapException {

            final CryptoHeaderFilter filter = new CryptoHeaderFilter();

            filter.setMessageType(
                    config.get("messageType")
                          .as(evaluatedWithHeapProperties())
                          .required()
                          .as(JsonValueFunctions.enumConstant(MessageType.class)));

            filter.setOperation(
                    config.get("operation")
                          .as(evaluatedWithHeapProperties())
                          .required()
                          .as(JsonValueFunctions.enumConstant(Operation.class)));

            filter.setAlgorithm(
                    config.get("algorithm")
                          .as(evaluatedWithHeapProperties())
                          .defaultTo(DEFAULT_ALGORITHM)
                          .asString());

            filter.setCharset(
                    config.get("charset")
                          .as(evaluatedWithHeapProperties())
                          .defaultTo("UTF-8")
                          .as(JsonValueFunctions.charset()));
            filter.headers.addAll(
                    config.get("headers")
                          .as(evaluatedWithHeapProperties())
                          .defaultTo(Collections.emptyList())
                          .asList(String.class));

            // keySecretId takes precedence; when it is present, the legacy key and keyType
            // attributes are not read.
            if (config.isDefined(KEY_SECRET_ID)) {
                final SecretsProvider secretsProvider =
                        config.get("secretsProvider").required().as(SecretsProviderHeaplet.secretsProvider(heap));
                final JsonValue keySecretId = config.get(KEY_SECRET_ID).as(evaluatedWithHeapProperties());
                // The same secret id yields both purposes, so encryption and decryption resolve
                // against one name in the provider.
                final Purpose<DataDecryptionKey> dataDecryptionKeyPurpose = keySecretId.as(JsonValues.purposeOf(DataDecryptionKey.class));
                final Purpose<DataEncryptionKey> dataEncryptionKeyPurpose = keySecretId.as(JsonValues.purposeOf(DataEncryptionKey.class));
                filter.setDataEncryptionKeyReference(secretsProvider.createActiveReference(dataEncryptionKeyPurpose));
                // getValidSecrets is called each time a value is decrypted, so keys added to the
                // provider later are tried without rebuilding the filter.
                filter.setDecryptionKeys(() -> secretsProvider.getValidSecrets(dataDecryptionKeyPurpose));
            } else {
                // Deprecated key configuration from here on
                warnForDeprecation();
                final byte[] key = Base64.decode(
                        config.get(KEY).as(evaluatedWithHeapProperties()).required().asString());
                // A key attribute that decodes to no bytes is rejected here with a config error
                // rather than failing later inside the cipher.
                if (key == null || key.length == 0) {
                    throw new JsonValueException(config.get(KEY),
                                                 "key evaluation gave an empty result that is not allowed");
                }
                try {
                    final String keyTypeAlgorithm = config.get(KEY_TYPE)
                                                          .as(evaluatedWithHeapProperties())
                                                          .defaultTo("AES")
                                                          .asString();
                    // keyType defaults to "AES"; the key bytes must suit both this type and the
                    // configured algorithm, for example 16, 24 or 32 bytes for AES.
                    final Key secretKeySpec = new SecretKeySpec(key, keyTypeAlgorithm);

                    // A constant reference that never expires and is limited to encryption, so the
                    // same key serves every request.
                    final SecretReference<DataEncryptionKey> keyReference =
                            SecretReference.constant(new SecretBuilder()
                                                             .secretKey(secretKeySpec)
                                                             .keyUsages(Collections.singleton(KeyUsage.ENCRYPT))
                                                             .expiresAt(Instant.MAX)
                                                             .build(Purpose.DATA_ENCRYPTION));
                    filter.setDataEncryptionKeyReference(keyReference);

                    // The lambda runs later, once per decrypted value, building a fresh decryption
                    // key from the same key spec. Any checked exception from build inside it is
                    // raised at that call and not caught by the catch clauses here, which only see
                    // failures from the code that runs in create.
                    filter.setDecryptionKeys(LambdaExceptionUtils.rethrowSupplier(() -> {
                        final DataDecryptionKey dataDecryptionKey = new SecretBuilder()
                                .secretKey(secretKeySpec)
                                .keyUsages(Collections.singleton(KeyUsage.DECRYPT))
                                .expiresAt(Instant.MAX)
                                .build(Purpose.DATA_DECRYPTION);
                        return Promises.newResultPromise(Stream.of(dataDecryptionKey));
                    }));
                } catch (final IllegalArgumentException iae) {
                    // IllegalArgumentException, for example from SecretKeySpec given an unusable
                    // key, is reported against the config node so the error points at the
                    // configuration.
                    throw new JsonValueException(config, iae);
                } catch (NoSuchSecretException e) {
                    throw new HeapException(e);
                }
            }
            // Logged for every instance created, whichever key branch was taken.
            logger.warn("CryptoHeaderFilter is deprecated and will be removed in future versions.");
            return filter;
        }

        /**
         * Names both legacy attributes and their replacement, with the config pointer giving the
         * location in the configuration.
         */
        private void warnForDeprecation() {
            logger.warn("[{}] The '{}' and '{}' attributes are deprecated, please use '{}' instead",
                        config.getPointer(),
                        KEY,
                        KEY_TYPE,
                        KEY_SECRET_ID);
        }
    }

    /**
     * Holds a cipher output in which null means the operation failed; isSuccess is the only check
     * callers make before using getValue.
     */
    private class Result {
        final byte[] result;

        Result(final byte[] result) {
            this.result = result;
        }

        byte[] getValue() {
            return result;
        }

        boolean isSuccess() {
            return result != null;
        }
    }
}
