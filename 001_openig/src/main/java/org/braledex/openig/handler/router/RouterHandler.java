package org.braledex.openig.handler.router;

import static java.util.Comparator.comparing;
import static org.braledex.http.protocol.Response.newResponsePromise;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.braledex.http.Handler;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Status;
import org.braledex.monitoring.api.instrument.MeterRegistry;
import org.braledex.openig.config.Environment;
import org.braledex.openig.heap.GenericHeaplet;
import org.braledex.openig.heap.Heap;
import org.braledex.openig.heap.HeapException;
import org.braledex.openig.util.JsonValues;
import org.braledex.services.context.Context;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves the routes of the {@code *.json} files of a directory: they are tried in the order of their names, and
 * the first whose condition holds handles the request; none gives 404. The directory is read again every few
 * seconds: new and changed files are (re)loaded, and the routes of removed files are destroyed.
 */
public class RouterHandler implements Handler {

    private static final Logger logger = LoggerFactory.getLogger(RouterHandler.class);

    /** The directories whose routes this thread is loading: a route's router may not read them again. */
    private static final ThreadLocal<Set<File>> LOADING = ThreadLocal.withInitial(HashSet::new);

    private final Heap heap;
    private final File directory;
    private final MeterRegistry meterRegistry;

    /** The loaded files: their last modification and length, and their route (null if it failed to load). */
    private final Map<File, Loaded> loaded = new HashMap<>();
    private volatile List<Route> routes = List.of();

    /**
     * Creates a router of the routes of a directory; {@link #scan()} loads them.
     *
     * @param heap the heap the route heaps are created under
     * @param directory the directory of the route files
     * @param meterRegistry the registry of the route metrics
     */
    public RouterHandler(final Heap heap, final File directory, final MeterRegistry meterRegistry) {
        this.heap = heap;
        this.directory = directory;
        this.meterRegistry = meterRegistry;
    }

    @Override
    public Promise<Response, NeverThrowsException> handle(final Context context, final Request request) {
        for (final Route route : routes) {
            if (route.accepts(context, request)) {
                return route.handle(context, request);
            }
        }
        return newResponsePromise(new Response(Status.NOT_FOUND));
    }

    /**
     * Reads the directory: loads the routes of new or changed files and destroys those of removed files.
     */
    public synchronized void scan() {
        final File[] files = directory.listFiles((dir, name) -> name.endsWith(".json"));
        final Map<File, Loaded> current = new HashMap<>();
        final List<Route> replaced = new ArrayList<>();
        for (final File file : files == null ? new File[0] : files) {
            final Loaded previous = loaded.remove(file);
            if (previous != null && previous.lastModified() == file.lastModified()
                    && previous.length() == file.length()) {
                current.put(file, previous);
            } else {
                if (previous != null && previous.route() != null) {
                    // The new route registers its meters afresh.
                    previous.route().deregisterMeters();
                    replaced.add(previous.route());
                }
                current.put(file, new Loaded(file.lastModified(), file.length(), load(file)));
            }
        }
        final List<Route> removed = loaded.values().stream().map(Loaded::route).filter(Objects::nonNull).toList();
        loaded.clear();
        loaded.putAll(current);
        routes = loaded.values().stream().map(Loaded::route).filter(Objects::nonNull)
                       .sorted(comparing(Route::getName)).toList();
        replaced.forEach(Route::destroy);
        removed.forEach(route -> {
            logger.info("Route '{}' removed", route.getName());
            route.deregisterMeters();
            route.destroy();
        });
    }

    /** Destroys the routes. */
    public synchronized void stop() {
        routes = List.of();
        loaded.values().stream().map(Loaded::route).filter(Objects::nonNull).forEach(Route::destroy);
        loaded.clear();
    }

    private Route load(final File file) {
        final String id = file.getName().substring(0, file.getName().length() - ".json".length());
        if (!LOADING.get().add(directory.getAbsoluteFile())) {
            throw new IllegalStateException("The routes of " + directory + " are loaded by an enclosing router");
        }
        try {
            final Route route = Route.load(heap, id, JsonValues.readJson(file.toURI().toURL()), meterRegistry);
            logger.info("Route '{}' loaded from {}", route.getName(), file);
            return route;
        } catch (HeapException | IOException | RuntimeException e) {
            logger.error("The route of {} cannot be loaded", file, e);
            return null;
        } finally {
            LOADING.get().remove(directory.getAbsoluteFile());
        }
    }

    /** A loaded route file. */
    private record Loaded(long lastModified, long length, Route route) {
    }

    /**
     * Creates a {@link RouterHandler} (type {@code Router}) of the routes of its {@code directory}, by default
     * {@code <instance>/config/routes}, read again every {@value #SCAN_PERIOD_SECONDS} seconds.
     */
    public static class Heaplet extends GenericHeaplet {

        private static final long SCAN_PERIOD_SECONDS = 3;

        private RouterHandler router;
        private ScheduledExecutorService scanner;

        @Override
        public Object create() throws HeapException {
            final File directory = config.get("directory")
                                         .as(evaluatedWithHeapProperties())
                                         .defaultTo(new File(heap.get("Environment", Environment.class)
                                                                 .getInstanceDirectory(), "config/routes").getPath())
                                         .as(value -> new File(value.asString()));
            router = new RouterHandler(heap, directory, heap.get(METER_REGISTRY_HEAP_KEY, MeterRegistry.class));
            router.scan();
            scanner = Executors.newSingleThreadScheduledExecutor(runnable -> {
                final Thread thread = new Thread(runnable, "router-" + name);
                thread.setDaemon(true);
                return thread;
            });
            scanner.scheduleWithFixedDelay(router::scan, SCAN_PERIOD_SECONDS, SCAN_PERIOD_SECONDS, TimeUnit.SECONDS);
            return router;
        }

        @Override
        public void destroy() {
            if (scanner != null) {
                scanner.shutdownNow();
            }
            if (router != null) {
                router.stop();
            }
        }
    }
}
