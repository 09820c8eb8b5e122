/*
 * Decides whether a request comes from an allowed IP address. The injected resolver supplies the
 * address as a string, asynchronously, and `test` parses it and checks it against each configured
 * mask. The outcome is written to the reporter once the promise completes.
 */
package org.braledex.openig.filter.allow;

import com.google.common.net.InetAddresses;

import java.net.InetAddress;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiFunction;

import org.braledex.http.protocol.Request;
import org.braledex.openig.util.InetAddressMask;
import org.braledex.services.context.Context;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Predicate evaluating request IP.
 *
 */
class IpPredicate implements TraceablePredicate {

    private static final Logger logger = LoggerFactory.getLogger(IpPredicate.class);

    private final BiFunction<Context, Request, Promise<String, NeverThrowsException>> ipResolver;
    private final List<InetAddressMask> ipPatterns;

    IpPredicate(List<InetAddressMask> ipPatterns,
                BiFunction<Context, Request, Promise<String, NeverThrowsException>> ipResolver) {
        this.ipPatterns = Objects.requireNonNull(ipPatterns);
        this.ipResolver = Objects.requireNonNull(ipResolver);
    }

    @Override
    public Promise<Boolean, NeverThrowsException> test(Reporter reporter, Context context, Request request) {
        // A null string, or one that cannot be parsed (where `toInetAddress` returns null and
        // `Optional.map` turns that into empty), yields false. An empty mask list also yields
        // false.
        return ipResolver.apply(context, request)
                .then(ipString -> Optional.ofNullable(ipString)
                        .map(IpPredicate::toInetAddress)
                        .map(ip -> ipPatterns.stream().anyMatch(predicate -> predicate.test(ip)))
                        .orElse(false))
                .thenOnResult(hasMatched -> reporter.report("IP address matches one of {} : {}", ipPatterns, hasMatched));

    }

    /**
     * Guava's `InetAddresses.forString` only accepts IP literals and does no DNS lookup, so a host
     * name such as "localhost" is logged and treated as unparseable.
     */
    private static InetAddress toInetAddress(String ipString) {
        try {
            return InetAddresses.forString(ipString);
        } catch (IllegalArgumentException iae) {
            logger.warn("The provided IP cannot be parsed", iae);
            return null;
        }
    }
}
