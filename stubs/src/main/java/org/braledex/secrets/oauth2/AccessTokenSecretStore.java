// Stand-in for the outside secrets library (OAuth 2.0): a store of an access token got from a token endpoint.
package org.braledex.secrets.oauth2;

import java.net.URI;
import java.time.Clock;
import java.time.Instant;
import java.util.stream.Stream;

import org.braledex.http.Handler;
import org.braledex.http.HttpApplicationException;
import org.braledex.http.protocol.Form;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.json.JsonValue;
import org.braledex.secrets.GenericSecret;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.SecretBuilder;
import org.braledex.secrets.SecretStore;
import org.braledex.services.context.RootContext;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one secret for its purpose: an access token got from the token endpoint with the grant, that expires when
 * the answer's {@code expires_in} says (never without one). The token is asked for on first use and asked for
 * again with the same grant once it has expired; one request at a time.
 */
public final class AccessTokenSecretStore implements SecretStore<GenericSecret> {

    private static final Logger logger = LoggerFactory.getLogger(AccessTokenSecretStore.class);

    private final Purpose<GenericSecret> purpose;
    private final Clock clock;
    private final Handler handler;
    private final GrantTypeHandler grant;
    private final URI tokenEndpoint;
    private Promise<GenericSecret, NoSuchSecretException> token;

    private AccessTokenSecretStore(final Builder builder) {
        this.purpose = builder.purpose;
        this.clock = builder.clock;
        this.handler = builder.handler;
        this.grant = builder.grant;
        this.tokenEndpoint = builder.tokenEndpoint;
    }

    /**
     * Starts building a store.
     *
     * @return the builder
     */
    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Class<GenericSecret> getStoredType() {
        return GenericSecret.class;
    }

    @Override
    public <S extends GenericSecret> Promise<Stream<S>, NeverThrowsException> getValid(final Purpose<S> purpose) {
        if (!this.purpose.equals(purpose)) {
            return Promises.newResultPromise(Stream.empty());
        }
        return accessToken().then(secret -> Stream.of(purpose.getSecretType().cast(secret)), e -> {
            logger.error("No access token from {}", tokenEndpoint, e);
            return Stream.empty();
        });
    }

    private synchronized Promise<GenericSecret, NoSuchSecretException> accessToken() {
        if (token == null || token.isDone() && !isUsable(token)) {
            token = requestToken();
        }
        return token;
    }

    private boolean isUsable(final Promise<GenericSecret, NoSuchSecretException> done) {
        try {
            return done.getOrThrow().getExpiryTime().isAfter(clock.instant());
        } catch (Exception e) {
            return false;
        }
    }

    private Promise<GenericSecret, NoSuchSecretException> requestToken() {
        final Form form = new Form();
        grant.addGrantParameters(form);
        final Request request = new Request().setMethod("POST").setUri(tokenEndpoint);
        request.getEntity().setForm(form);
        request.getHeaders().put("Accept", "application/json");
        final Instant asked = clock.instant();
        return handler.handle(new RootContext(), request)
                      .thenAlways(request::close)
                      .thenAsync(response -> response.getEntity()
                                                     .getJsonAsync()
                                                     .thenAlways(response::close)
                                                     .then(json -> secret(response, new JsonValue(json), asked),
                                                           e -> {
                                                               throw new NoSuchSecretException(
                                                                       "The token endpoint answered "
                                                                               + response.getStatus(), e);
                                                           }),
                                 NeverThrowsException.neverThrownAsync());
    }

    private GenericSecret secret(final Response response, final JsonValue answer, final Instant asked)
            throws NoSuchSecretException {
        if (!response.getStatus().isSuccessful() || !answer.isDefined("access_token")) {
            throw new NoSuchSecretException("The token endpoint answered " + response.getStatus() + " "
                                                    + answer.get("error").asString() + ": "
                                                    + answer.get("error_description").asString());
        }
        final JsonValue expiresIn = answer.get("expires_in");
        return new SecretBuilder().password(answer.get("access_token").asString().toCharArray())
                                  .expiresAt(expiresIn.isNull() ? Instant.MAX
                                                     : asked.plusSeconds(expiresIn.asLong()))
                                  .clock(clock)
                                  .build(purpose);
    }

    /** Builds an {@link AccessTokenSecretStore}. */
    public static final class Builder {

        private Purpose<GenericSecret> purpose;
        private Clock clock = Clock.systemUTC();
        private Handler handler;
        private GrantTypeHandler grant;
        private URI tokenEndpoint;

        private Builder() {
        }

        /**
         * Sets the purpose of the token.
         *
         * @param purpose the purpose
         * @return this builder
         */
        public Builder forPurpose(final Purpose<GenericSecret> purpose) {
            this.purpose = purpose;
            return this;
        }

        /**
         * Sets the clock that tells when the token expires.
         *
         * @param clock the clock
         * @return this builder
         */
        public Builder withClock(final Clock clock) {
            this.clock = clock;
            return this;
        }

        /**
         * Sets the handler that sends the token requests (and authenticates the client).
         *
         * @param handler the handler
         * @return this builder
         */
        public Builder withHandler(final Handler handler) {
            this.handler = handler;
            return this;
        }

        /**
         * Sets the grant the token is asked for with.
         *
         * @param grant the grant
         * @return this builder
         */
        public Builder withInitialGrantTypeHandler(final GrantTypeHandler grant) {
            this.grant = grant;
            return this;
        }

        /**
         * Sets the token endpoint.
         *
         * @param tokenEndpoint the endpoint
         * @return this builder
         */
        public Builder withTokenEndpoint(final URI tokenEndpoint) {
            this.tokenEndpoint = tokenEndpoint;
            return this;
        }

        /**
         * Builds the store.
         *
         * @return the store
         * @throws HttpApplicationException when the purpose, clock, handler, grant or endpoint is missing
         */
        public AccessTokenSecretStore build() throws HttpApplicationException {
            if (purpose == null || clock == null || handler == null || grant == null || tokenEndpoint == null) {
                throw new HttpApplicationException(
                        "An access token store needs a purpose, a clock, a handler, a grant and a token endpoint");
            }
            return new AccessTokenSecretStore(this);
        }
    }
}
