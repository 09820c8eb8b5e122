package org.braledex.openig.filter.allow;

import java.util.List;
import java.util.Objects;

import org.braledex.util.promise.Promises;

/**
 * Allows to group a list of {@link TraceablePredicate} in an "all of" group.
 * If one of the {@link TraceablePredicate} is invalid then the entire group is invalid.
 *
 * Of course the {@link Reporter} provided to the predicate will remain the subject of the choice made.
 */
class AllOfPredicate extends SubReporterPredicate {

    /**
     * Construct a new subPredicate allowing to group n predicates.
     * One of the predicates being invalid will make the entire group invalid.
     *
     * @param name the reporter name
     * @param predicates the predicates to group in the all group
     */
    AllOfPredicate(String name, List<TraceablePredicate> predicates) {
        super(name, Objects.requireNonNull(predicates).stream().reduce((reporter, context, request) -> Promises.newResultPromise(true),
                                                               TraceablePredicate::and));
    }
}
