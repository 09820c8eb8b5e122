package org.braledex.openig.filter.circuitbreaker;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.braledex.util.Reject;

/**
 * This records the successes and the failures into a sliding window: an array with a fixed length, used as a ring.
 * <p>
 * The number of failures currently in the window is maintained in an atomic counter, updated each time a recorded
 * outcome replaces a different one.
 * <p>
 * The values into the {@code RingBuffer} are not volatile. The reset calls are synchronized.
 */
public final class SlidingCounterResultRecorder implements ResultRecorder {

    /**
     * Failure is true, so a fresh or cleared array, all false, reads as a window full of
     * successes.
     */
    private static final boolean SUCCESS = false;
    private static final boolean FAILURE = true;

    private final RingBuffer ringBuffer;

    /**
     * The number of failures into the current sliding window. Updated upon each recorded outcome that replaces a
     * different one, and cleared by {@link #reset()}.
     */
    private final AtomicInteger numberOfFailures;

    /**
     * Create a new result recorder, that records up to {@code size} success or failures outcomes.
     *
     * @param size
     *            the number of outcomes to insert into the sliding window
     */
    SlidingCounterResultRecorder(int size) {
        Reject.unless(size > 0, "The 'size' must be greater than zero.");
        ringBuffer = new RingBuffer(size);
        numberOfFailures = new AtomicInteger(0);
        // Puts the ring and the counter in their cleared state, matching the state reset()
        // produces.
        reset();
    }

    @Override
    public void recordSuccess() {
        // Record a success at the current offset of the ring and increment the current index. If the record was a
        // failure, then this was replaced by a success.
        boolean recordWasFail = ringBuffer.getAndSet(SUCCESS);
        // The count only drops when a success overwrites a failure; a success over a success
        // leaves it unchanged.
        if (recordWasFail) {
            numberOfFailures.decrementAndGet();
        }
    }

    @Override
    public int recordFailure() {
        // Record a failure at the current offset of the ring and increment the current index. If the record was a
        // success, then this was replaced by a failure.
        return !ringBuffer.getAndSet(FAILURE) ? numberOfFailures.incrementAndGet() : numberOfFailures.get();
    }

    /**
     * Clears the recorded outcomes and the failure counter, regardless of the current state.
     */
    @Override
    public synchronized void reset() {
        // The ring is cleared before the counter, so both end at the all-success, zero-failure
        // state.
        ringBuffer.reset();
        numberOfFailures.set(0);
    }

    private static final class RingBuffer {
        private final boolean[] ring;
        private final AtomicInteger currentIndex;
        private final int size;

        private RingBuffer(int size) {
            this.size = size;
            this.ring = new boolean[this.size];
            currentIndex = new AtomicInteger(0);
        }

        private boolean getAndSet(Boolean failure) {
            // getAndUpdate returns the value from before the increment, so concurrent callers each
            // take a distinct slot. The index wraps modulo size: with size 3 it runs 0,1,2,0,...
            int index = currentIndex.getAndUpdate(oldValue -> (oldValue + 1) % size);
            // The overwritten value tells the caller whether the failure count must change.
            boolean replacedRecord = ring[index];
            ring[index] = failure;
            return replacedRecord;
        }

        /**
         * Sets every record back to a success and the current index back to the start of the ring.
         */
        private synchronized void reset() {
            // Every slot reads as a success after reset.
            Arrays.fill(ring, SUCCESS);
            currentIndex.set(0);
        }
    }

}
