package org.braledex.openig.thread;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.time.Duration;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.braledex.json.JsonValue;
import org.braledex.openig.heap.GenericHeaplet;
import org.braledex.openig.heap.HeapException;
import org.braledex.openig.model.type.service.NoTypeInfo;
import org.braledex.openig.util.JsonValues;

/**
 * Creates a {@link ScheduledExecutorService} (heap object {@code ScheduledExecutorService}) with
 * {@code corePoolSize} daemon threads (default: the number of processors). Destroying it shuts it down, waiting
 * up to {@code gracePeriod} (default 10 seconds) for the running tasks.
 */
@NoTypeInfo
public class ScheduledExecutorServiceHeaplet extends GenericHeaplet {

    private ScheduledExecutorService executor;
    private Duration gracePeriod;

    @Override
    public Object create() throws HeapException {
        final JsonValue evaluated = config.as(evaluatedWithHeapProperties());
        final int corePoolSize = evaluated.get("corePoolSize")
                                          .defaultTo(Runtime.getRuntime().availableProcessors())
                                          .as(JsonValues.positiveInteger());
        gracePeriod = evaluated.get("gracePeriod").defaultTo("10 seconds").as(JsonValues.javaDuration());
        final ScheduledThreadPoolExecutor pool = new ScheduledThreadPoolExecutor(
                corePoolSize, new ThreadFactoryBuilder().setNameFormat(name + "-%d").setDaemon(true).build());
        // The delayed tasks (circuit breakers closing, retries waiting) are dropped on shutdown
        pool.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        executor = pool;
        return executor;
    }

    @Override
    public void destroy() {
        if (executor != null) {
            executor.shutdown();
            try {
                if (!executor.awaitTermination(gracePeriod.toMillis(), TimeUnit.MILLISECONDS)) {
                    executor.shutdownNow();
                }
            } catch (InterruptedException e) {
                executor.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }
        super.destroy();
    }
}
