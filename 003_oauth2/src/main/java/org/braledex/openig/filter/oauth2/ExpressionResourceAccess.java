/*
 * Evaluates each configured string expression asynchronously, with bindings built from the
 * incoming context and request, to get the scopes that a request must hold. Each result passes
 * through a null check before the results are joined into one set. If any expression resolves to
 * null, the whole promise fails with a ResponseException that quotes that expression.
 */
package org.braledex.openig.filter.oauth2;

import static java.lang.String.format;
import static org.braledex.openig.el.Bindings.bindings;
import static org.braledex.util.promise.NeverThrowsException.neverThrown;
import static org.braledex.util.promise.Promises.when;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.braledex.http.oauth2.ResourceAccess;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.ResponseException;
import org.braledex.openig.el.Expression;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;

final class ExpressionResourceAccess implements ResourceAccess {

    private final Set<Expression<String>> scopes;

    ExpressionResourceAccess(Set<Expression<String>> scopes) {
        this.scopes = scopes;
    }

    @Override
    public Promise<Set<String>, ResponseException> getRequiredScopes(Context context, Request request) {

        final List<Promise<String, ResponseException>> scopePromises = new ArrayList<>();
        for (Expression<String> scope : scopes) {
            // New bindings are built for each expression. Evaluation carries no exception type, so
            // neverThrown fills the failure handler, and checkNotNull is the only place where this
            // promise can fail.
            scopePromises.add(scope.evalAsync(bindings(context, request))
                                   .then(value -> checkNotNull(scope, value), neverThrown()));
        }

        // Equal values collapse in the HashSet, so expressions that resolve to "read" and "read"
        // give one scope, not two.
        return when(scopePromises).then(scopeValues -> new HashSet<>(scopeValues));
    }

    private static String checkNotNull(final Expression<String> scope, final String result)
            throws ResponseException {
        if (result == null) {
            throw new ResponseException(
                  format("The scope expression '%s' could not be resolved", scope.toString()));
        }
        return result;
    }
}
