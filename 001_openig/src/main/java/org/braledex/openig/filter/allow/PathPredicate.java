/*
 * Tests the request URI path against a set of regular expressions compiled once at construction,
 * and reports whether any of them matched.
 */
package org.braledex.openig.filter.allow;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.braledex.http.protocol.Request;
import org.braledex.services.context.Context;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;

class PathPredicate implements TraceablePredicate {

    private final Set<Pattern> pathsPatterns;

    PathPredicate(List<String> paths) {
        // An invalid expression throws `PatternSyntaxException` here rather than at request time.
        pathsPatterns = Objects.requireNonNull(paths).stream()
                .map(Pattern::compile)
                .collect(Collectors.toUnmodifiableSet());
    }

    @Override
    public Promise<Boolean, NeverThrowsException> test(Reporter reporter, Context context, Request request) {
        String path = request.getUri().getPath();
        // `find()` accepts a match anywhere in the path, so "/api" matches "/v1/api/users". Anchor
        // the expression with ^ and $ to require a whole-path match.
        boolean result = pathsPatterns.stream()
                .anyMatch(pattern -> pattern.matcher(path).find());

        reporter.report("Path is in {} : {}", pathsPatterns, result);
        return Promises.newResultPromise(result);
    }

}
