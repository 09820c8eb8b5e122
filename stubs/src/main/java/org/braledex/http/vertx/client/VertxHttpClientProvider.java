// Stand-in for the outside HTTP library's Vert.x binding: the HTTP clients of client handlers, on Vert.x.
package org.braledex.http.vertx.client;

import static java.util.Objects.requireNonNull;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import io.reactivex.rxjava3.core.Flowable;
import io.vertx.core.Future;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpClientResponse;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.http.HttpVersion;
import io.vertx.core.http.RequestOptions;
import io.vertx.rxjava3.core.Vertx;

import org.braledex.http.handler.HttpClientHandler;
import org.braledex.http.protocol.Header;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Status;
import org.braledex.http.spi.HttpClient;
import org.braledex.http.spi.HttpClientProvider;
import org.braledex.http.vertx.VertxUtils;
import org.braledex.util.Options;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.PromiseImpl;
import org.braledex.util.time.Duration;

/**
 * Makes HTTP clients on a Vert.x HTTP client configured from the client handler's options (see
 * {@link VertxUtils#httpClientOptions(Options)}).
 * <p>
 * Request entities are sent whole. Response entities are read whole, or, when streaming, handed on as they come.
 */
public class VertxHttpClientProvider implements HttpClientProvider {

    /** Headers describing the connection or the framing, which the Vert.x client sets itself. */
    private static final List<String> CONNECTION_HEADERS = List.of("connection", "keep-alive", "proxy-connection",
                                                                   "transfer-encoding", "content-length", "upgrade");

    private final Vertx vertx;
    private final boolean streaming;

    /**
     * Creates a provider of clients on the given Vert.x instance.
     *
     * @param vertx the Vert.x instance
     * @param streaming whether response entities are streamed rather than read whole
     */
    public VertxHttpClientProvider(final Vertx vertx, final boolean streaming) {
        this.vertx = requireNonNull(vertx);
        this.streaming = streaming;
    }

    @Override
    public HttpClient newHttpClient(final Options options) {
        final io.vertx.core.http.HttpClient client =
                vertx.getDelegate().createHttpClient(VertxUtils.httpClientOptions(options));
        final Duration soTimeout = options.get(HttpClientHandler.OPTION_SO_TIMEOUT);
        final long idleTimeout =
                soTimeout == null || soTimeout.isUnlimited() ? -1 : soTimeout.to(TimeUnit.MILLISECONDS);
        return new HttpClient() {
            @Override
            public Promise<Response, NeverThrowsException> sendAsync(final Request request) {
                final PromiseImpl<Response, NeverThrowsException> promise = PromiseImpl.create();
                request.getEntity().getBytesAsync()
                       .thenOnResult(body -> send(client, idleTimeout, request, body)
                               .onSuccess(promise::handleResult)
                               .onFailure(failure -> promise.handleRuntimeException(runtime(failure))))
                       .thenOnException(failure -> promise.handleRuntimeException(runtime(failure)))
                       .thenOnRuntimeException(promise::handleRuntimeException);
                return promise;
            }

            @Override
            public void close() {
                client.close();
            }
        };
    }

    private Future<Response> send(final io.vertx.core.http.HttpClient client, final long idleTimeout,
                                  final Request request, final byte[] body) {
        final RequestOptions options = new RequestOptions().setMethod(HttpMethod.valueOf(request.getMethod()))
                                                           .setAbsoluteURI(request.getUri().toASCIIString());
        if (idleTimeout > 0) {
            options.setIdleTimeout(idleTimeout);
        }
        for (final Map.Entry<String, Header> header : request.getHeaders().asMapOfHeaders().entrySet()) {
            if (!CONNECTION_HEADERS.contains(header.getKey().toLowerCase())) {
                header.getValue().getValues().forEach(value -> options.addHeader(header.getKey(), value));
            }
        }
        // The response is read in the callback of the request, on its context: a callback added later from another
        // thread could come after the response had ended, and its body would never be read
        return client.request(options)
                     .compose(outgoing -> (body.length == 0 ? outgoing.send() : outgoing.send(Buffer.buffer(body)))
                             .compose(this::response));
    }

    private Future<Response> response(final HttpClientResponse incoming) {
        final Response response = new Response(Status.valueOf(incoming.statusCode(), incoming.statusMessage()));
        response.setVersion(incoming.version() == HttpVersion.HTTP_2 ? "HTTP/2"
                                    : incoming.version() == HttpVersion.HTTP_1_0 ? "HTTP/1.0" : "HTTP/1.1");
        incoming.headers().forEach(header -> response.getHeaders().add(header.getKey(), header.getValue()));
        if (streaming) {
            // Created at once, the flowable pauses the response until its subscriber asks for content
            final Flowable<ByteBuffer> content =
                    io.vertx.rxjava3.core.http.HttpClientResponse.newInstance(incoming)
                                                                  .toFlowable()
                                                                  .map(buffer -> ByteBuffer.wrap(buffer.getBytes()))
                                                                  .doOnComplete(() -> trailers(incoming, response));
            response.getEntity().setContent(content);
            return Future.succeededFuture(response);
        }
        return incoming.body().map(body -> {
            if (body.length() > 0) {
                // An empty entity keeps the Content-Length given (HEAD)
                response.getEntity().setBytes(body.getBytes());
            }
            trailers(incoming, response);
            return response;
        });
    }

    private static void trailers(final HttpClientResponse incoming, final Response response) {
        incoming.trailers().forEach(trailer -> response.getTrailers().add(trailer.getKey(), trailer.getValue()));
    }

    private static RuntimeException runtime(final Throwable failure) {
        return failure instanceof RuntimeException
                ? (RuntimeException) failure
                : new IllegalStateException("HTTP exchange failed: " + failure.getMessage(), failure);
    }
}
