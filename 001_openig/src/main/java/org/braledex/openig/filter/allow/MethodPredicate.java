/*
 * Matches the request's HTTP method against a fixed set of allowed names and returns the answer as
 * an already-completed promise.
 */
package org.braledex.openig.filter.allow;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.braledex.http.protocol.Request;
import org.braledex.services.context.Context;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;

class MethodPredicate implements TraceablePredicate {

    private final Set<String> methods;

    MethodPredicate(List<String> methods) {
        // `Set.copyOf` accepts duplicates but throws on null elements, so a null in the list fails
        // here at construction.
        this.methods = Set.copyOf(Objects.requireNonNull(methods));
    }

    @Override
    public Promise<Boolean, NeverThrowsException> test(Reporter reporter, Context context, Request request) {
        // Comparison is exact and case-sensitive: "get" does not match "GET". An empty set always
        // yields false.
        boolean result = methods.contains(request.getMethod());
        reporter.report("Method is in {} : {}", methods, result);
        return Promises.newResultPromise(result);
    }
}
