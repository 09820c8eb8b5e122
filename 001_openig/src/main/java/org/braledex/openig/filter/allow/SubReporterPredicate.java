/*
 * Wraps another predicate so that its trace appears under a named, indented section. It reports
 * the start, evaluates the inner predicate with a sub-reporter, and reports the named result when
 * the inner promise completes.
 */
package org.braledex.openig.filter.allow;

import java.util.Objects;

import org.braledex.http.protocol.Request;
import org.braledex.services.context.Context;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

abstract class SubReporterPredicate implements TraceablePredicate {

    private final String name;
    private final TraceablePredicate predicate;

    protected SubReporterPredicate(String name, TraceablePredicate predicate) {
        this.name = Objects.requireNonNull(name);
        this.predicate = Objects.requireNonNull(predicate);
    }

    @Override
    public Promise<Boolean, NeverThrowsException> test(Reporter reporter, Context context, Request request) {
        reporter.report("Start execution of {}", name);
        // The inner predicate gets `createSubReport()` so its lines are indented beneath this one,
        // while the start and result lines stay at the caller's level.
        return predicate.test(reporter.createSubReport(), context, request)
                .thenOnResult(status -> reporter.report("{} evaluated to : {}", name, status));
    }
}
