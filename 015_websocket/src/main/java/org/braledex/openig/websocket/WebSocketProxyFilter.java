/*
 * Proxies WebSocket upgrade requests over its own Grizzly TCP client transport and passes every
 * other request to the next handler. The constructor builds and starts one transport whose chain
 * stacks transport, optional idle-timeout, switching SSL, switching HTTP client, handshake and
 * WebSocket adapter filters. For an upgrade, filter opens a connection to the request URI's host
 * and port, then writes a WebSocketExchange holding the request, a pending response promise and
 * the servlet request from the attributes context. close shuts the transport down and stops the
 * idle-timeout executor when one was created.
 */
package org.braledex.openig.websocket;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLContext;
import javax.servlet.http.HttpServletRequest;

import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.http.handler.HttpClientHandler;
import org.braledex.http.protocol.Headers;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Status;
import org.braledex.openig.websocket.grizzly.HandshakeFilter;
import org.braledex.openig.websocket.grizzly.SwitchingHttpClientFilter;
import org.braledex.openig.websocket.grizzly.SwitchingSslFilter;
import org.braledex.openig.websocket.grizzly.WebSocketAdapterFilter;
import org.braledex.openig.websocket.grizzly.WebSocketExchange;
import org.braledex.services.context.AttributesContext;
import org.braledex.services.context.Context;
import org.braledex.util.Option;
import org.braledex.util.Options;
import org.braledex.util.Reject;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.PromiseImpl;
import org.braledex.util.promise.Promises;
import org.glassfish.grizzly.Connection;
import org.glassfish.grizzly.EmptyCompletionHandler;
import org.glassfish.grizzly.WriteResult;
import org.glassfish.grizzly.filterchain.FilterChain;
import org.glassfish.grizzly.filterchain.FilterChainBuilder;
import org.glassfish.grizzly.filterchain.TransportFilter;
import org.glassfish.grizzly.memory.PooledMemoryManager;
import org.glassfish.grizzly.nio.RoundRobinConnectionDistributor;
import org.glassfish.grizzly.nio.transport.TCPNIOConnectorHandler;
import org.glassfish.grizzly.nio.transport.TCPNIOTransport;
import org.glassfish.grizzly.nio.transport.TCPNIOTransportBuilder;
import org.glassfish.grizzly.ssl.SSLEngineConfigurator;
import org.glassfish.grizzly.strategies.SameThreadIOStrategy;
import org.glassfish.grizzly.utils.DelayedExecutor;
import org.glassfish.grizzly.utils.Exceptions;
import org.glassfish.grizzly.utils.IdleTimeoutFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filter that extracts web socket messages from requests and forwards them to servers or clients respectively.
 */
public class WebSocketProxyFilter implements Filter, Closeable {

    /**
     * Default of two selector runner threads, read once when the transport is built.
     */
    public static final Option<Integer> NUMBER_OF_SELECTORS = Option.withDefault(2);
    private static final Logger logger = LoggerFactory.getLogger(WebSocketProxyFilter.class);
    /**
     * Attribute key used to fetch the servlet request from the AttributesContext; the value is
     * cast to HttpServletRequest, so it must be of that type or absent.
     */
    private static final String REQ = "javax.servlet.http.HttpServletRequest";
    private static final String UPGRADE_HEADER_NAME = "Upgrade";
    private static final String UPGRADE_HEADER_VALUE = "websocket";
    private static final String WS_VERSION_HEADER_NAME = "Sec-WebSocket-Version";
    private static final String WS_VERSION_HEADER_VALUE = "13";
    private static final String WS_KEY_HEADER_NAME = "Sec-WebSocket-Key";

    private final Options options;
    private final TCPNIOTransport clientTransport;
    private final TCPNIOConnectorHandler defaultConnectionHandler;
    /**
     * Stays null unless a positive socket timeout made the constructor create an idle-timeout
     * executor; close checks for null before stopping it.
     */
    private DelayedExecutor timeoutExecutor;

    /**
     * New instance.
     *
     * @throws IOException if an IO error occurs
     */
    public WebSocketProxyFilter(Options options) throws IOException {
        // Options are checked and stored before createTcpTransport runs, because building the
        // transport, its filter chain and the SSL filter all read them.
        this.options = Reject.checkNotNull(options);
        this.clientTransport = createTcpTransport();
        // Connector bound to clientTransport; openConnection uses it for every outbound
        // connection.
        this.defaultConnectionHandler = TCPNIOConnectorHandler.builder(clientTransport).build();
        // Started only after the processor chain and timeouts are set on the transport.
        clientTransport.start();
    }

    @Override
    public void close() throws IOException {
        clientTransport.shutdownNow();
        if (timeoutExecutor != null) {
            timeoutExecutor.stop();
            timeoutExecutor.getThreadPool().shutdownNow();
        }
    }

    private TCPNIOTransport createTcpTransport() throws IOException {
        final TCPNIOTransport transport = TCPNIOTransportBuilder.newInstance().build();
        transport.setMemoryManager(new PooledMemoryManager());
        transport.getAsyncQueueIO().getWriter().setMaxPendingBytesPerConnection(-2);
        transport.setNIOChannelDistributor(
                new RoundRobinConnectionDistributor(transport, false, false));

        transport.setSelectorRunnersCount(options.get(NUMBER_OF_SELECTORS));
        // With SameThreadIOStrategy, I/O events run on the selector thread that detected them
        // rather than being handed to a worker pool.
        transport.setIOStrategy(SameThreadIOStrategy.getInstance());
        transport.setProcessor(createFilterChain());

        // The connect timeout is converted to milliseconds and narrowed to int, as the transport
        // setter expects.
        int connectTimeout = (int) options.get(HttpClientHandler.OPTION_CONNECT_TIMEOUT).to(TimeUnit.MILLISECONDS);
        transport.setConnectionTimeout(connectTimeout);

        return transport;
    }

    private FilterChain createFilterChain() throws IOException {
        final FilterChainBuilder filterChain = FilterChainBuilder.stateless();
        // On reads, data passes through the filters in the order added here, and writes travel
        // back in reverse, so SSL sits between raw bytes and HTTP parsing.
        filterChain.add(new TransportFilter());

        // The socket timeout is handed off to the grizzly idle timeout filter.
        long timeout = options.get(HttpClientHandler.OPTION_SO_TIMEOUT).to(TimeUnit.MILLISECONDS);
        // A zero or negative socket timeout adds no idle filter, and timeoutExecutor stays null.
        if (timeout > 0) {
            filterChain.add(idleTimeoutFilter(timeout));
        }

        filterChain.add(switchingSslFilter())
                .add(new SwitchingHttpClientFilter())
                .add(new HandshakeFilter())
                .add(new WebSocketAdapterFilter());

        return filterChain.build();
    }

    private SwitchingSslFilter switchingSslFilter() throws IOException {
        final SSLContext sslContext;

        try {
            final SecureRandom random = new SecureRandom();
            // The TLS algorithm, key managers and trust managers all come from the
            // HttpClientHandler options.
            sslContext = SSLContext.getInstance(options.get(HttpClientHandler.OPTION_SSLCONTEXT_ALGORITHM));
            sslContext.init(options.get(HttpClientHandler.OPTION_KEY_MANAGERS),
                            options.get(HttpClientHandler.OPTION_TRUST_MANAGERS),
                            random);
        } catch (NoSuchAlgorithmException e) {
            // Checked JCA exceptions are wrapped as IOException so the constructor's single throws
            // clause covers them.
            throw new IOException("TLS algorithm not found", e);
        } catch (KeyManagementException e) {
            throw new IOException("Key management issue for TLS", e);
        }

        final SSLEngineConfigurator configurator = new SSLEngineConfigurator(sslContext);
        List<String> cipherSuites = options.get(HttpClientHandler.OPTION_SSL_CIPHER_SUITES);
        // An empty cipher suite or protocol list leaves the SSL engine's own defaults in place.
        if (!cipherSuites.isEmpty()) {
            configurator.setEnabledCipherSuites(cipherSuites.toArray(new String[0]));
        }
        List<String> protocols = options.get(HttpClientHandler.OPTION_SSL_ENABLED_PROTOCOLS);
        if (!protocols.isEmpty()) {
            configurator.setEnabledProtocols(protocols.toArray(new String[0]));
        }

        return new SwitchingSslFilter(configurator, true);
    }

    private IdleTimeoutFilter idleTimeoutFilter(long soTimeout) {
        // Idle connections are checked every 500 ms, or just under the timeout when it is shorter:
        // a 300 ms timeout gives a 290 ms interval.
        long checkInterval = 500;
        if (soTimeout < checkInterval) {
            checkInterval = soTimeout - 10L;
        }
        // Kept in the field so close can stop the executor and its thread pool.
        timeoutExecutor =
                IdleTimeoutFilter.createDefaultIdleDelayedExecutor(checkInterval,
                                                                   TimeUnit.MILLISECONDS);
        timeoutExecutor.start();

        // Each connection gets the same idle limit, soTimeout; when it expires the filter calls
        // timeout with that connection.
        return new IdleTimeoutFilter(timeoutExecutor,
                                     ctx -> soTimeout,
                                     this::timeout);
    }

    // Idle Connection Timeout handling
    private void timeout(Connection<?> c) {
        logger.info("[{}] Connection Timeout", c);
        final TimeoutException te = new TimeoutException("Timeout exceeded");
        // The connection is closed with an IOException whose cause is a TimeoutException, so the
        // close reason shows it was a timeout.
        c.closeWithReason(new IOException("Timeout exceeded", te));
    }

    @Override
    public Promise<Response, NeverThrowsException> filter(Context context, Request request, Handler next) {
        // Only requests passing all of the upgrade checks are proxied; the rest go unchanged to
        // next.
        if (isWebSocketUpgradeRequest(request)) {
            AttributesContext attributesContext = context.asContext(AttributesContext.class);
            return openConnection(request)
                    .thenAsync(connection -> {
                        PromiseImpl<Response, NeverThrowsException> promise = PromiseImpl.create();
                        // The servlet request is read from the attributes once the upstream
                        // connection is open, and passed into the exchange.
                        HttpServletRequest servletRequest =
                                (HttpServletRequest) attributesContext.getAttributes().get(REQ);
                        WebSocketExchange exchange =
                                new WebSocketExchange(request, promise, servletRequest);

                        // Only failed is overridden, so a successful write does not complete the
                        // promise here; the exchange carries the promise down the filter chain.
                        connection.write(exchange, new EmptyCompletionHandler<WriteResult<WebSocketExchange, SocketAddress>>() {
                            @Override
                            public void failed(Throwable throwable) {
                                Response response = new Response(Status.INTERNAL_SERVER_ERROR);
                                // setCause accepts only Exception, so Errors and other Throwables
                                // are wrapped in a new Exception with the same message.
                                if (throwable instanceof Exception) {
                                    promise.handleResult(response.setCause((Exception) throwable));
                                } else {
                                    promise.handleResult(response.setCause(new Exception(throwable
                                            .getMessage(), throwable)));
                                }
                                // The connection is logged by its local address at debug level,
                                // along with the failure.
                                logger.debug("[{}] Failed", connection.getLocalAddress(), throwable);
                            }
                        });
                        return promise;
                    }, exception -> {
                        return Promises.newResultPromise(
                                new Response(Status.INTERNAL_SERVER_ERROR).setCause(exception));
                    });
        }

        return next.handle(context, request);
    }

    private boolean isWebSocketUpgradeRequest(Request request) {
        Headers headers = request.getHeaders();
        String upgrade = headers.getFirst(UPGRADE_HEADER_NAME);
        String version = headers.getFirst(WS_VERSION_HEADER_NAME);
        String key = headers.getFirst(WS_KEY_HEADER_NAME);

        // All four must hold: Upgrade "WebSocket" (case ignored), method GET, version "13" and any
        // key gives true; version "8" or a missing key gives false. The key's value is not
        // checked.
        return UPGRADE_HEADER_VALUE.equalsIgnoreCase(upgrade)
                && "GET".equalsIgnoreCase(request.getMethod())
                && WS_VERSION_HEADER_VALUE.equalsIgnoreCase(version)
                && key != null;
    }

    private Promise<Connection<SocketAddress>, IOException> openConnection(Request request) {
        String scheme = request.getUri().getScheme();
        String host = request.getUri().getHost();
        int port = UriUtils.getPort(scheme, request.getUri().getPort());
        PromiseImpl<Connection<SocketAddress>, IOException> promise = PromiseImpl.create();
        // Connects without blocking; the null local address leaves the source address to the
        // system, and creating the InetSocketAddress resolves the host name.
        defaultConnectionHandler.connect(new InetSocketAddress(host, port), null,
                new EmptyCompletionHandler<Connection>() {
                    @Override
                    public void failed(Throwable throwable) {
                            // makeIOException turns any Throwable into an IOException to fit the
                            // promise's exception type.
                            promise.handleException(Exceptions.makeIOException(throwable));
                        }

                    @Override
                    public void completed(Connection connection) {
                                // The new connection completes the promise, and filter's thenAsync
                                // then writes the exchange to it.
                                promise.handleResult(connection);
                            }
        });
        return promise;
    }
}
