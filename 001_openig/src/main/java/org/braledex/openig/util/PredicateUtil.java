package org.braledex.openig.util;

import java.util.function.Consumer;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility methods for java Predicates.
 */
public final class PredicateUtil {
    private static final Logger logger = LoggerFactory.getLogger(PredicateUtil.class);

    private PredicateUtil() {
        // Not used.
    }

    /**
     * Extends an existing {@link Predicate} predicate behaviour with a log action. The returned predicate runs the
     * given log action whenever the original predicate test is false.
     *
     * @param predicate The Predicate to extend.
     * @param log       An action that takes a {@link Logger}, run when the predicate test is false.
     *                  <pre>
     *                  {@code
     *                  Predicate<Integer> testEvenInteger = andLog(
     *                      i -> i % 2 == 0,
     *                      l -> l.error("The integer is not even"));
     *                  }
     *                  </pre>
     * @param <T>       Predicate specialization.
     * @return A Predicate that returns the result of the enclosed predicate and logs when it is false.
     */
    public static <T> Predicate<T> andLog(final Predicate<T> predicate, final Consumer<Logger> log) {

        // The log action runs on every false result, each time the predicate is tested. It always
        // receives this class's logger, not the caller's. The boolean result is returned
        // unchanged.
        return p -> {
            final boolean test = predicate.test(p);

            if (!test) {
                log.accept(logger);
            }
            return test;
        };
    }
}
