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

/**
 * Predicate implementation verifying that the request's hostname is valid regarding its white listed values.
 */
class HostPredicate implements TraceablePredicate {

    private final Set<Pattern> hostPatterns;

    /**
     * Construct a new {@code HostPredicate}
     *
     * @param hostPatterns the set of valid patterns for the hosts to be white listed
     */
    HostPredicate(List<String> hostPatterns) {
        this.hostPatterns = Objects.requireNonNull(hostPatterns).stream()
                                                        .map(regex -> Pattern.compile(regex, Pattern.CASE_INSENSITIVE))
                                                        .collect(Collectors.toUnmodifiableSet());
    }

    @Override
    public Promise<Boolean, NeverThrowsException> test(final Reporter reporter,
                                                       final Context context,
                                                       final Request request) {
        String host = request.getUri().getHost();
        boolean result = host != null && hostPatterns.stream().anyMatch(pattern -> pattern.matcher(host).find());
        reporter.report("Hostname is in {} : {}", hostPatterns, result);
        return Promises.newResultPromise(result);
    }
}
