// Stand-in for the outside HTTP library's Vert.x binding: serves an HTTP application from a Vert.x server.
package org.braledex.http.vertx.server;

import static java.util.Objects.requireNonNull;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.time.Clock;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.core.http.HttpVersion;
import io.vertx.core.net.SocketAddress;

import org.braledex.http.Handler;
import org.braledex.http.HttpApplication;
import org.braledex.http.HttpApplicationException;
import org.braledex.http.header.ContentLengthHeader;
import org.braledex.http.protocol.Form;
import org.braledex.http.protocol.Header;
import org.braledex.http.protocol.Headers;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Status;
import org.braledex.http.routing.UriRouterContext;
import org.braledex.services.TransactionId;
import org.braledex.services.context.AttributesContext;
import org.braledex.services.context.ClientContext;
import org.braledex.services.context.Context;
import org.braledex.services.context.RootContext;
import org.braledex.services.context.TransactionIdContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Vert.x request handler serving an {@link HttpApplication}: each Vert.x request becomes a {@link Request}
 * handled in a fresh context chain, and the application's {@link Response} is written back.
 * <p>
 * It handles the Rx flavour of the Vert.x server request. WebSocket handshakes are not read: they are left
 * paused for the application to upgrade (the core Vert.x request is available in the {@link AttributesContext}
 * under {@code io.vertx.core.http.HttpServerRequest}).
 */
public class ChfApplicationWebHandler implements io.vertx.core.Handler<io.vertx.rxjava3.core.http.HttpServerRequest> {

    /** Header carrying the transaction id of the caller, read only when trusted. */
    public static final String TRANSACTION_ID_HEADER = "X-BraleDex-TransactionId";

    private static final Logger logger = LoggerFactory.getLogger(ChfApplicationWebHandler.class);

    private final Handler handler;
    private final boolean trustTransactionIdHeader;
    private final String prefix;
    private final boolean preserveOriginalQueryString;
    private final Clock clock;

    /**
     * Starts the application and creates a handler serving it.
     *
     * @param application the application to serve
     * @param trustTransactionIdHeader whether the caller's {@link #TRANSACTION_ID_HEADER} is reused
     * @param prefix the path prefix (with a leading slash) removed from the path the application sees, or ""
     * @param preserveOriginalQueryString whether the query is kept as received rather than re-encoded
     * @param reactive whether streaming is enabled; request bodies are read whole either way, responses marked
     *                 as streaming content are written as their content comes
     * @param clock the clock timing the exchanges
     * @throws HttpApplicationException if the application cannot start
     */
    public ChfApplicationWebHandler(final HttpApplication application,
                                    final boolean trustTransactionIdHeader,
                                    final String prefix,
                                    final boolean preserveOriginalQueryString,
                                    final boolean reactive,
                                    final Clock clock) throws HttpApplicationException {
        this.handler = requireNonNull(application.start());
        this.trustTransactionIdHeader = trustTransactionIdHeader;
        this.prefix = prefix == null ? "" : prefix;
        this.preserveOriginalQueryString = preserveOriginalQueryString;
        this.clock = requireNonNull(clock);
    }

    @Override
    public void handle(final io.vertx.rxjava3.core.http.HttpServerRequest rxRequest) {
        final HttpServerRequest request = rxRequest.getDelegate();
        if ("websocket".equalsIgnoreCase(request.getHeader("Upgrade")) && request.version() != HttpVersion.HTTP_2) {
            // The WebSocket proxy upgrades and then resumes the request
            request.pause();
            serve(request, null);
        } else {
            request.body().onComplete(body -> {
                if (body.succeeded()) {
                    serve(request, body.result());
                } else {
                    logger.debug("Cannot read the request body", body.cause());
                    request.response().setStatusCode(Status.BAD_REQUEST.getCode()).end();
                }
            });
        }
    }

    private void serve(final HttpServerRequest vertxRequest, final Buffer body) {
        final long start = clock.millis();
        final Request request;
        final Context context;
        try {
            final URI originalUri = requestUri(vertxRequest);
            request = new Request().setMethod(vertxRequest.method().name())
                                   .setVersion(version(vertxRequest.version()))
                                   .setUri(applicationUri(originalUri));
            vertxRequest.headers().forEach(entry -> request.getHeaders().add(entry.getKey(), entry.getValue()));
            if (body != null && body.length() > 0) {
                request.getEntity().setBytes(body.getBytes());
            }
            context = context(vertxRequest, originalUri);
        } catch (URISyntaxException | RuntimeException e) {
            logger.debug("Invalid request {}", vertxRequest.uri(), e);
            vertxRequest.response().setStatusCode(Status.BAD_REQUEST.getCode()).end();
            return;
        }
        try {
            handler.handle(context, request)
                   .thenOnResult(response -> write(vertxRequest, response, body == null))
                   .thenOnRuntimeException(e -> {
                       logger.error("Failed to handle {}", request, e);
                       write(vertxRequest, new Response(Status.INTERNAL_SERVER_ERROR).setCause(e), body == null);
                   })
                   .thenAlways(() -> logger.trace("{} handled in {} ms", request, clock.millis() - start));
        } catch (RuntimeException e) {
            logger.error("Failed to handle {}", request, e);
            write(vertxRequest, new Response(Status.INTERNAL_SERVER_ERROR).setCause(e), body == null);
        }
    }

    private Context context(final HttpServerRequest vertxRequest, final URI originalUri) {
        final Context root = new RootContext();
        final Context transaction = new TransactionIdContext(root, transactionId(vertxRequest));
        final SocketAddress remote = vertxRequest.remoteAddress();
        final Context client = ClientContext.buildExternalClientContext(transaction)
                                            .remoteAddress(remote == null ? null : remote.hostAddress())
                                            .remotePort(remote == null ? -1 : remote.port())
                                            .certificates(peerCertificates(vertxRequest))
                                            .userAgent(vertxRequest.getHeader("User-Agent"))
                                            .secure(vertxRequest.isSSL())
                                            .build();
        final AttributesContext attributes = new AttributesContext(client);
        attributes.getAttributes().put(HttpServerRequest.class.getName(), vertxRequest);
        final UriRouterContext.Builder router = UriRouterContext.uriRouterContext(attributes).originalUri(originalUri);
        if (!prefix.isEmpty()) {
            router.baseUri(prefix.substring(1))
                  .remainingUri(originalUri.getRawPath().substring(Math.min(prefix.length() + 1,
                                                                             originalUri.getRawPath().length())));
        }
        return router.build();
    }

    private TransactionId transactionId(final HttpServerRequest vertxRequest) {
        final String value = vertxRequest.getHeader(TRANSACTION_ID_HEADER);
        if (trustTransactionIdHeader && value != null && !value.isBlank()) {
            return new TransactionId(value);
        }
        return new TransactionId();
    }

    private static Certificate[] peerCertificates(final HttpServerRequest vertxRequest) {
        final SSLSession session = vertxRequest.sslSession();
        if (session != null) {
            try {
                return session.getPeerCertificates();
            } catch (SSLPeerUnverifiedException e) {
                // No client certificate
            }
        }
        return null;
    }

    /** The absolute URI the client asked for, from the scheme and the Host header. */
    private URI requestUri(final HttpServerRequest vertxRequest) throws URISyntaxException {
        String host = vertxRequest.host();
        if (host == null) {
            final SocketAddress local = vertxRequest.localAddress();
            host = local.hostAddress() + ":" + local.port();
        }
        final String query = vertxRequest.query();
        final String rawQuery = query == null || query.isEmpty() ? query
                : preserveOriginalQueryString ? quoteIllegal(query)
                : new Form().fromQueryString(query).toQueryString();
        return new URI(vertxRequest.scheme() + "://" + host + quoteIllegal(vertxRequest.path())
                               + (rawQuery == null ? "" : "?" + rawQuery));
    }

    /** The URI the application sees: the original one without the prefix. */
    private URI applicationUri(final URI originalUri) throws URISyntaxException {
        if (prefix.isEmpty() || !originalUri.getRawPath().startsWith(prefix)) {
            return originalUri;
        }
        final String path = originalUri.getRawPath().substring(prefix.length());
        return new URI(originalUri.getScheme() + "://" + originalUri.getRawAuthority() + (path.isEmpty() ? "/" : path)
                               + (originalUri.getRawQuery() == null ? "" : "?" + originalUri.getRawQuery()));
    }

    /** Percent-encodes the characters a URI cannot hold, leaving the rest (and existing escapes) as received. */
    private static String quoteIllegal(final String raw) {
        final StringBuilder sb = new StringBuilder(raw.length());
        for (final byte b : raw.getBytes(StandardCharsets.UTF_8)) {
            final int c = b & 0xff;
            if (c <= 0x20 || c >= 0x7f || "\"<>\\^`{|}".indexOf(c) >= 0) {
                sb.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
                  .append(Character.toUpperCase(Character.forDigit(c & 0xf, 16)));
            } else {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }

    private static String version(final HttpVersion version) {
        switch (version) {
        case HTTP_1_0:
            return "HTTP/1.0";
        case HTTP_2:
            return "HTTP/2";
        default:
            return "HTTP/1.1";
        }
    }

    private static void write(final HttpServerRequest vertxRequest, final Response response, final boolean paused) {
        final HttpServerResponse out = vertxRequest.response();
        final Status status = response.getStatus() == null ? Status.OK : response.getStatus();
        if (status.getCode() == Status.SWITCHING_PROTOCOLS.getCode() || out.ended() || out.closed()) {
            // Upgraded (or already answered): nothing left to write
            return;
        }
        out.setStatusCode(status.getCode());
        if (status.getReasonPhrase() != null && vertxRequest.version() != HttpVersion.HTTP_2) {
            out.setStatusMessage(status.getReasonPhrase());
        }
        copyHeaders(response.getHeaders(), out.headers()::add, vertxRequest.version() == HttpVersion.HTTP_2);
        if (response.isStreamingContent()) {
            if (!out.headers().contains(ContentLengthHeader.NAME)) {
                out.setChunked(true);
            }
            response.getEntity().getRawContentFlowable().subscribe(
                    chunk -> out.write(Buffer.buffer(bytes(chunk))),
                    error -> {
                        logger.debug("Streaming the response failed", error);
                        out.reset();
                    },
                    () -> end(out, response, null));
        } else {
            response.getEntity().getBytesAsync()
                    .thenOnResult(content -> end(out, response, content))
                    .thenOnException(error -> {
                        logger.debug("Reading the response entity failed", error);
                        out.reset();
                    });
        }
        if (paused) {
            // A WebSocket handshake answered without an upgrade: let the connection go on
            vertxRequest.resume();
        }
    }

    private static void end(final HttpServerResponse out, final Response response, final byte[] content) {
        if (!response.getTrailers().isEmpty()) {
            out.headers().remove(ContentLengthHeader.NAME);
            out.setChunked(true);
            copyHeaders(response.getTrailers(), out.trailers()::add, false);
        }
        if (content == null || content.length == 0) {
            out.end();
        } else {
            out.end(Buffer.buffer(content));
        }
    }

    private static void copyHeaders(final Headers headers, final BiConsumer<String, String> add,
                                    final boolean http2) {
        for (final Map.Entry<String, Header> entry : headers.asMapOfHeaders().entrySet()) {
            final String name = entry.getKey();
            // The framing is Vert.x's: these would contradict it (HTTP/2 forbids connection headers)
            if ("Transfer-Encoding".equalsIgnoreCase(name)
                    || (http2 && List.of("connection", "keep-alive", "upgrade", "proxy-connection")
                                     .contains(name.toLowerCase()))) {
                continue;
            }
            entry.getValue().getValues().forEach(value -> add.accept(name, value));
        }
    }

    private static byte[] bytes(final ByteBuffer buffer) {
        final ByteBuffer chunk = buffer.duplicate();
        final byte[] bytes = new byte[chunk.remaining()];
        chunk.get(bytes);
        return bytes;
    }
}
