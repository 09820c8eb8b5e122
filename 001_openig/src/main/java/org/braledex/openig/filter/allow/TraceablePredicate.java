package org.braledex.openig.filter.allow;

import java.util.Objects;

import org.braledex.http.protocol.Request;
import org.braledex.services.context.Context;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;

/**
 * Does the same job as a {@link java.util.function.Predicate} with a {@link Reporter} to produce trace information.
 *
 */
@FunctionalInterface
interface TraceablePredicate {

    /**
     * Evaluates this predicate on the given argument.
     *
     * @param reporter A reporter "broadcasting" inner events to "subscribing" code.
     * @param context  {@link Context} of the running request.
     * @param request  Filtered request.
     * @return {@code true} if the input argument matches the predicate, otherwise {@code false}
     */
    Promise<Boolean, NeverThrowsException> test(Reporter reporter, Context context, Request request);

    /**
     * Returns a composed predicate that represents a short-circuiting logical AND of this predicate and another. When
     * evaluating the composed predicate, if this predicate is {@code false}, then the {@code other} predicate is not
     * evaluated.
     *
     * @param other a predicate that will be logically-ANDed with this predicate.
     * @param <T>   This actually makes it possible to input an hybrid lambda into a predicate.
     * @return a composed predicate that represents the short-circuiting logical AND of this predicate and the
     * {@code other} predicate.
     * @throws NullPointerException if other is null
     */
    default <T extends TraceablePredicate> TraceablePredicate and(T other) {
        // A null operand is rejected when composing, not at evaluation time.
        Objects.requireNonNull(other);
        // Short-circuit waits for this predicate's promise. When it is false, other is never
        // invoked, so its trace lines are absent. Both sides share the same reporter and log at
        // the same indentation. Calls compose left to right: a.and(b).or(c) is (a AND b) OR c.
        return (reporter, ctx, req) -> test(reporter, ctx, req)
                .thenAsync(isTrue -> isTrue
                        ? other.test(reporter, ctx, req)
                        : Promises.newResultPromise(Boolean.FALSE));
    }

    /**
     * Returns a composed predicate that represents a short-circuiting logical OR of this predicate and another. When
     * evaluating the composed predicate, if this predicate is {@code true}, then the {@code other} predicate is not
     * evaluated.
     *
     * @param other a predicate that will be logically-ORed with this predicate.
     * @param <T>   This actually makes it possible to input an hybrid lambda into a predicate.
     * @return a composed predicate that represents the short-circuiting logical OR of this predicate and the
     * {@code other} predicate.
     * @throws NullPointerException if other is null
     */
    default <T extends TraceablePredicate> TraceablePredicate or(T other) {
        // A null operand is rejected when composing, not at evaluation time.
        Objects.requireNonNull(other);
        // Mirror of and: a true result from this predicate skips other entirely, along with its
        // trace lines. Both sides share one reporter.
        return (reporter, ctx, req) -> test(reporter, ctx, req)
                .thenAsync(isTrue -> isTrue
                        ? Promises.newResultPromise(Boolean.TRUE)
                        : other.test(reporter, ctx, req));
    }

}
