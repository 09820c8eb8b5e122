package org.braledex.openig.types;

import org.braledex.openig.model.component.StringValue;
import org.braledex.util.time.Duration;

/** Shortcuts methods to build {@link org.braledex.openig.model.component.Value} of specific OpenIG types. */
public final class Values {

    private Values() {
    }

    /**
     * Returns a {@link StringValue} of type {@link Duration} computed from the given {@code duration} string.
     *
     * @param duration
     *         a lexical representation of {@link Duration}
     * @return a {@link StringValue}.
     */
    public static StringValue<Duration> duration(String duration) {
        // The string is passed through unchanged together with DURATION_TYPE. No parsing happens
        // in this method.
        return org.braledex.openig.model.component.Values.string(duration, TypeDefinitions.DURATION_TYPE);

    }

    /**
     * Returns a {@link StringValue} of type {@link Duration}.
     *
     * @param duration
     *         an OpenIG {@link Duration}
     *
     * @return a {@link StringValue}.
     */
    public static StringValue<Duration> duration(Duration duration) {
        // The duration's toString() form is used as the lexical value. A null duration throws
        // NullPointerException.
        return org.braledex.openig.model.component.Values.string(duration.toString(), TypeDefinitions.DURATION_TYPE);
    }

}
