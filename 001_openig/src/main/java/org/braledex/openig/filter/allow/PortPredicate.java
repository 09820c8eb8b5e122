/*
 * Checks the request URI port against a set of closed port ranges. The ranges are parsed from
 * strings of the form "low" or "low:high" when the predicate is built, and `test` answers
 * synchronously from that set.
 */
package org.braledex.openig.filter.allow;

import com.google.common.collect.ImmutableRangeSet;
import com.google.common.collect.Range;

import java.util.List;
import java.util.Objects;

import org.braledex.http.protocol.Request;
import org.braledex.services.context.Context;
import org.braledex.util.Reject;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;

class PortPredicate implements TraceablePredicate {

    private static final String SEPARATOR = ":";
    private static final int PORT_MIN = 0;
    private static final int PORT_MAX = 65535;

    private final ImmutableRangeSet<Integer> ports;

    PortPredicate(List<String> portRanges) {
        ImmutableRangeSet.Builder<Integer> rangeSetBuilder = ImmutableRangeSet.builder();
        Objects.requireNonNull(portRanges)
                .stream()
                .map(PortPredicate::buildPortRange)
                .forEach(rangeSetBuilder::add);
        // Invalid entries make construction fail, so a bad range is found before any request is
        // tested.
        ports = rangeSetBuilder.build();
    }

    @Override
    public Promise<Boolean, NeverThrowsException> test(Reporter reporter, Context context, Request request) {
        boolean result = ports.contains(request.getUri().getPort());
        reporter.report("Port is in {} : {}", ports, result);
        return Promises.newResultPromise(result);
    }

    @VisibleForTesting
    static Range<Integer> buildPortRange(String portRange) {
        // "8000:8100" splits into two limits and "8080" into one. ":" splits into an empty array
        // and "1:2:3" into three parts; both are rejected by the length check.
        String[] limits = portRange.split(SEPARATOR);

        Reject.ifTrue(limits.length < 1 || limits.length > 2, "Invalid port range.");

        int low = Integer.parseInt(limits[0]);
        // With a single limit the range is one port, so "8080" becomes [8080..8080]. Non-numeric
        // text, including an empty string, throws `NumberFormatException`.
        int high = limits.length == 2 ? Integer.parseInt(limits[1]) : low;

        // Only the outer bounds are checked here. A reversed pair such as "9000:8000" is rejected
        // by Guava's `Range.closed`, which requires low <= high.
        Reject.ifTrue(low < PORT_MIN || high > PORT_MAX, "Port ranges out of port boundaries [0:65535].");
        return Range.closed(low, high);
    }
}
