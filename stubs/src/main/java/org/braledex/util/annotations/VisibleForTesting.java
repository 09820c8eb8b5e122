// Stand-in for the outside utility library: marks members made visible for tests.
package org.braledex.util.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a member whose visibility is wider than needed, so that tests can reach it. */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface VisibleForTesting {
}
