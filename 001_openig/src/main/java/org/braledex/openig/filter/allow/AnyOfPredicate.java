package org.braledex.openig.filter.allow;

import java.util.List;
import java.util.Objects;

import org.braledex.util.promise.Promises;

/**
 * Allows to group a list of {@link TraceablePredicate} in an "any of" group.
 * If one of the {@link TraceablePredicate} is valid then the entire group is valid.
 *
 * Of course the {@link Reporter} provided to the predicate will report what in the subject of the choice made.
 */
class AnyOfPredicate extends SubReporterPredicate {

    /**
     * Construct a new predicate allowing to group n predicates.
     * One of the predicates being valid will make the entire group valid.
     *
     * @param name the reporter name
     * @param predicates the predicates to group in the any group
     */
    AnyOfPredicate(String name, List<TraceablePredicate> predicates) {
        super(name, Objects.requireNonNull(predicates).stream().reduce((reporter, context, request) -> Promises.newResultPromise(false),
                                                               TraceablePredicate::or));
    }
}
