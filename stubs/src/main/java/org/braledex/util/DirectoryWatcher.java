// Stand-in for the outside utility library: watches directories for changes.
package org.braledex.util;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Watches directories with a {@link WatchService}, polled every second on the given executor, and tells
 * the registered listeners of the changes.
 */
public final class DirectoryWatcher {

    private static final Logger logger = LoggerFactory.getLogger(DirectoryWatcher.class);
    private static final long POLL_PERIOD_MS = 1000;

    private final WatchService watchService;
    private final Map<WatchKey, List<ChangeListener>> listeners = new ConcurrentHashMap<>();
    private final ScheduledFuture<?> poller;

    /**
     * Creates a watcher that polls for changes on the given executor.
     *
     * @param executorService the executor that polls for changes
     * @throws IOException if the watch service cannot be created
     */
    public DirectoryWatcher(final ScheduledExecutorService executorService) throws IOException {
        this.watchService = FileSystems.getDefault().newWatchService();
        this.poller = executorService.scheduleWithFixedDelay(this::poll, POLL_PERIOD_MS, POLL_PERIOD_MS,
                                                             TimeUnit.MILLISECONDS);
    }

    /**
     * Starts watching a directory for the given kinds of events.
     *
     * @param directory the directory
     * @param kinds the kinds of events, such as {@link StandardWatchEventKinds#ENTRY_MODIFY}
     * @return the listener, to be given its callbacks
     * @throws IOException if the directory cannot be watched
     */
    public ChangeListener watch(final Path directory, final WatchEvent.Kind<?>... kinds) throws IOException {
        final WatchKey key = directory.register(watchService, kinds);
        final ChangeListener listener = new ChangeListener(key, directory);
        listeners.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(listener);
        return listener;
    }

    /** Stops polling and closes the watch service. */
    public void shutdown() {
        poller.cancel(false);
        listeners.clear();
        try {
            watchService.close();
        } catch (IOException e) {
            logger.debug("Failed to close the watch service", e);
        }
    }

    private void poll() {
        try {
            WatchKey key;
            while ((key = watchService.poll()) != null) {
                final List<WatchEvent<?>> events = key.pollEvents();
                key.reset();
                for (final ChangeListener listener : listeners.getOrDefault(key, List.of())) {
                    for (final WatchEvent<?> event : events) {
                        try {
                            listener.fire(event);
                        } catch (RuntimeException e) {
                            logger.warn("A directory change listener failed", e);
                        }
                    }
                }
            }
        } catch (ClosedWatchServiceException e) {
            // Shut down: nothing more to poll.
        }
    }

    /** Receives the changes of a watched directory. */
    public final class ChangeListener {

        private final WatchKey key;
        private final Path directory;
        private volatile BiConsumer<Path, WatchEvent.Kind<?>> onChange = (path, kind) -> { };
        private volatile Runnable onOverflow = () -> { };

        private ChangeListener(final WatchKey key, final Path directory) {
            this.key = key;
            this.directory = directory;
        }

        /**
         * Sets what to do when an entry of the directory changes.
         *
         * @param onChange receives the changed path (the directory resolved with the entry name) and the kind
         * @return this listener
         */
        public ChangeListener onChange(final BiConsumer<Path, WatchEvent.Kind<?>> onChange) {
            this.onChange = Reject.checkNotNull(onChange);
            return this;
        }

        /**
         * Sets what to do when events were lost.
         *
         * @param onOverflow the action
         * @return this listener
         */
        public ChangeListener onOverflow(final Runnable onOverflow) {
            this.onOverflow = Reject.checkNotNull(onOverflow);
            return this;
        }

        /** Stops this listener; the directory is no longer watched once it has no listener. */
        public void cancel() {
            final List<ChangeListener> keyListeners = listeners.get(key);
            if (keyListeners != null) {
                keyListeners.remove(this);
                if (keyListeners.isEmpty()) {
                    listeners.remove(key);
                    key.cancel();
                }
            }
        }

        private void fire(final WatchEvent<?> event) {
            if (event.kind() == StandardWatchEventKinds.OVERFLOW) {
                onOverflow.run();
            } else {
                onChange.accept(directory.resolve((Path) event.context()), event.kind());
            }
        }
    }
}
