/*
 * Checks the subject distinguished name of the client's TLS certificate against a set of regular
 * expressions. The name is read from the first certificate in the `ClientContext`, and the answer
 * is returned as an already-completed promise, with a trace of either the match outcome or the
 * missing name.
 */
package org.braledex.openig.filter.allow;

import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.security.auth.x500.X500Principal;

import org.braledex.http.protocol.Request;
import org.braledex.services.context.ClientContext;
import org.braledex.services.context.Context;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;

class SubjectDnPredicate implements TraceablePredicate {

    private final Set<Pattern> validDnPatterns;

    SubjectDnPredicate(Collection<Pattern> dnPatterns) {
        // Null patterns are dropped rather than rejected, so a collection holding only nulls gives
        // an empty set that never matches.
        validDnPatterns = Objects.requireNonNull(dnPatterns)
                .stream()
                .filter(Objects::nonNull)
                .collect(Collectors.toUnmodifiableSet());
    }

    @Override
    public Promise<Boolean, NeverThrowsException> test(Reporter reporter, Context context, Request request) {
        Boolean evaluated = findSubjectDn(context).map(dn -> {
            // `find()` allows partial matches, so the pattern "CN=alice" matches
            // "CN=alice,O=Example". Anchor the expression to require the whole name.
            boolean result = validDnPatterns.stream()
                    .anyMatch(regex -> regex.matcher(dn).find());
            reporter.report("Certificate Subject Distinguished Name matches {} : {}", validDnPatterns, result);
            return result;
        }).orElseGet(() -> {
            reporter.report("Certificate Subject Distinguished Name not found.");
            return false;
        });

        return Promises.newResultPromise(evaluated);
    }

    private Optional<String> findSubjectDn(Context context) {
        // Only the first certificate is examined; any later ones in the list are ignored.
        return context.asContext(ClientContext.class)
                .getCertificates()
                .stream()
                .findFirst()
                .filter(certificate -> certificate instanceof X509Certificate)
                .map(X509Certificate.class::cast)
                .map(X509Certificate::getSubjectX500Principal)
                .map(X500Principal::toString);

    }
}
