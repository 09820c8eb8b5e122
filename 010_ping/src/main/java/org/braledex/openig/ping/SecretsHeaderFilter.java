package org.braledex.openig.ping;

import java.util.List;
import java.util.Objects;

import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.http.filter.Filters;
import org.braledex.http.handler.Handlers;
import org.braledex.http.protocol.Header;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Status;
import org.braledex.openig.http.protocol.ResponseUtils;
import org.braledex.secrets.GenericSecret;
import org.braledex.secrets.SecretReference;
import org.braledex.services.context.Context;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This filter will retrieve the current active value of the defined Secret Reference,
 * and add it as a header (defined by the given header name parameter).
 * This filter is to be used within the Chain framework.
 * For example to be used alongside the BraleDexClientHandler.
 * The filter will also catch unauthorized responses and retry the request once after a secret refresh.
 */
class SecretsHeaderFilter implements Filter {

    private static final Logger logger = LoggerFactory.getLogger(SecretsHeaderFilter.class);

    private final String headerName;

    private final SecretReference<GenericSecret> secretReference;

    /**
     * Default constructor.
     *
     * @param headerName the header name
     * @param secretReference the secret reference
     */
    SecretsHeaderFilter(final String headerName,
                        final SecretReference<GenericSecret> secretReference) {
        this.headerName = Objects.requireNonNull(headerName);
        this.secretReference = Objects.requireNonNull(secretReference);
    }

    @Override
    public Promise<Response, NeverThrowsException> filter(final Context context,
                                                          final Request request,
                                                          final Handler next) {
        // The header is set on the original request and a copy is passed downstream, so the
        // original stays available for the single retry below.
        return Handlers.chainOf(next,
                this::addHeader,
                Filters.requestCopyFilter())
                .handle(context, request)
                .thenAsync(response -> {
                    // Only 401 triggers a retry. The retry calls addHeader directly, not filter,
                    // so a second 401 is returned unchanged.
                    if (response.getStatus() == Status.UNAUTHORIZED) {
                        logger.debug("Refreshing the secret before retrying due "
                                + "to an 'UNAUTHORIZED' response");
                        // Refresh before reading again, so the retry uses the provider's current
                        // value rather than the one that was rejected.
                        response.close();
                        secretReference.refresh();
                        return addHeader(context, request, next);
                    }
                    return Response.newResponsePromise(response);
                });
    }

    /**
     * If the secret cannot be resolved, next is never called and the caller gets an illegal-state
     * error response instead.
     */
    Promise<Response, NeverThrowsException> addHeader(final Context context,
                                                      final Request request,
                                                      final Handler next) {
        return secretReference.getAsync()
                              .thenOnResult(secret -> {
                                  // put replaces any existing header of this name, so the retry
                                  // does not add a second credential value.
                                  request.getHeaders().put(new SecretsHeader(headerName, secret));
                              })
                              .thenAsync(secret -> next.handle(context, request),
                                      ResponseUtils::newIllegalStateExceptionPromise);
    }

    /**
     * Header whose value is revealed from the secret each time it is read.
     */
    private final class SecretsHeader extends Header {

        private final String name;

        private final GenericSecret secret;

        /**
         * Default constructor from name and secret to set.
         *
         * @param name the header name
         * @param secret the header secret
         */
        SecretsHeader(final String name, final GenericSecret secret) {
            this.name = Objects.requireNonNull(name);
            this.secret = Objects.requireNonNull(secret);
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public List<String> getValues() {
            // Each call reveals the secret and builds a new String.
            return List.of(secret.<String, RuntimeException>revealAsUtf8(String::new));
        }
    }
}
