package org.braledex.openig.filter.circuitbreaker;

/**
 * Collect the success/failure responses. Report the number of failures. Reset the success/failure outcomes.
 */
interface ResultRecorder {

    /**
     * Records a single successful outcome.
     */
    void recordSuccess();

    /**
     * Records a single failure outcome.
     *
     * @return the number of failures that is currently memorized by this result recorder.
     */
    int recordFailure();

    /**
     * Resets this result recorder: i.e. forgets the recorded failures and successes.
     */
    void reset();

}
