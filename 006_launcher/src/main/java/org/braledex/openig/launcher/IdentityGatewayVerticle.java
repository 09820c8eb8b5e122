/*
 * Starts one HTTP server per supplied options entry, and every server shares one request handler.
 * That handler sends paths under the admin prefix to the admin handler and all other paths to the
 * gateway handler. start creates the servers and folds their listen futures pairwise with compose.
 * Once every future has settled, it completes or fails the start promise, timing the whole startup
 * with the injected ticker. Each created server is recorded in httpServers.
 */
package org.braledex.openig.launcher;

import com.google.common.base.Stopwatch;

import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Promise;
import io.vertx.core.http.HttpServerOptions;
import io.vertx.rxjava3.core.AbstractVerticle;
import io.vertx.rxjava3.core.http.HttpServer;
import io.vertx.rxjava3.core.http.HttpServerRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.braledex.openig.util.IgTicker;
import org.braledex.util.Reject;
import org.braledex.util.annotations.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Verticle implementation of the Identity Gateway Server.
 */
class IdentityGatewayVerticle extends AbstractVerticle {

    private static final Logger logger = LoggerFactory.getLogger(IdentityGatewayVerticle.class);

    /**
     * Appended to by createHttpServer before its listen attempt settles, so servers that failed to
     * bind are also kept here.
     */
    private final List<HttpServer> httpServers = new ArrayList<>();

    private final Handler<HttpServerRequest> adminHandler;

    private final Handler<HttpServerRequest> gatewayHandler;

    private final List<HttpServerOptions> serverOptions;

    private final String adminPrefix;

    private final IgTicker ticker;

    IdentityGatewayVerticle(String adminPrefix, Handler<HttpServerRequest> adminHandler,
            Handler<HttpServerRequest> gatewayHandler, List<HttpServerOptions> serverOptions, IgTicker ticker) {
        // The prefix must start with "/" because it is matched against request.path(); a null
        // prefix fails here with a NullPointerException.
        Reject.unless(adminPrefix.startsWith("/"));
        this.adminPrefix = adminPrefix;
        this.adminHandler = Objects.requireNonNull(adminHandler);
        this.gatewayHandler = Objects.requireNonNull(gatewayHandler);
        this.serverOptions = Objects.requireNonNull(serverOptions);
        this.ticker = Objects.requireNonNull(ticker);
    }

    @Override
    public void start(Promise<Void> startPromise) {
        // Built on the injected ticker rather than the system clock, so the reported startup time
        // follows that ticker.
        Stopwatch stopWatch = Stopwatch.createStarted(ticker);
        // Wrap our RxJava3 handlers into Vert.x ones.
        Handler<HttpServerRequest> adminEndpointRouter = request -> adminEndpointRouter(request);

        // Each options entry yields a listen future, and reduce nests them: three servers a, b, c
        // become compose(compose(a, b), c), which settles only after all three have settled.
        serverOptions.stream()
                .map(options -> createHttpServer(options, adminEndpointRouter))
                .reduce(IdentityGatewayVerticle::compose)
                .ifPresent(future -> future.onComplete(ar -> {
                    stopWatch.stop();
                    if (ar.succeeded()) {
                        logger.trace("Verticle started in {}ms", stopWatch.elapsed(TimeUnit.MILLISECONDS));
                        startPromise.complete();
                    } else {
                        logger.error("Error on Verticle startup", ar.cause());
                        startPromise.fail(ar.cause());
                    }
                }));
    }

    /**
     * Routes the request to the configured handler:
     * <ul>
     * <li>admin handler if the request path matches the admin prefix
     * <li>gateway handler otherwise
     * </ul>
     *
     * @param request
     *         the incoming request
     */
    private void adminEndpointRouter(HttpServerRequest request) {
        // Appending "/" means prefix "/openig" matches "/openig/api" but not "/openig" itself or
        // "/openigx", which both go to the gateway handler.
        Handler<HttpServerRequest> next = (request.path().startsWith(adminPrefix + "/")) ? adminHandler : gatewayHandler;
        next.handle(request);
    }

    private static Future<Void> compose(Future<Void> f1, Future<Void> f2) {
        Promise<Void> promise = Promise.promise();
        // Future.join waits for both futures to settle even if one fails early, then fails with a
        // cause from a failed future, so one bad port fails the whole start.
        Future.join(f1, f2).onComplete(ar -> {
            if (ar.succeeded()) {
                promise.complete();
            } else {
                promise.fail(ar.cause());
            }
        });
        return promise.future();
    }

    /**
     * Creates and starts an HTTP server for the given server options.
     *
     * @param httpServerOptions
     *         the server options
     * @param handler
     *         will handle incoming requests
     * @return a future completed once the server listens
     */
    private Future<Void> createHttpServer(HttpServerOptions httpServerOptions, Handler<HttpServerRequest> handler) {
        Promise<Void> completionPromise = Promise.promise();
        HttpServer httpServer = vertx.createHttpServer(httpServerOptions)
                .requestHandler(handler)
                .exceptionHandler(t -> logger.debug("Connection error. Ignored.", t));

        // A failed listen fails completionPromise through doOnError, and a successful one
        // completes it, logging the port actually bound.
        httpServer.rxListen()
                .doOnError(throwable -> {
                    logger.error("Unable to listen on port {}", httpServerOptions.getPort(), throwable);
                    completionPromise.fail(throwable);
                })
                .subscribe(server -> {
                    logger.trace("Verticle server listening on port {}", server.actualPort());
                    completionPromise.complete();
                });
        httpServers.add(httpServer);
        return completionPromise.future();
    }

    @VisibleForTesting
    List<HttpServer> getHttpServers() {
        return httpServers;
    }
}
