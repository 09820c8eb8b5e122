package org.braledex.openig.openam;

import java.util.Map;
import java.util.Objects;

import org.braledex.json.JsonValue;
import org.braledex.services.context.AbstractContext;
import org.braledex.services.context.Context;

/**
 * Holds the advices of an AM policy decision: a JSON object whose keys are advice types (such as
 * {@code AuthLevelConditionAdvice}) and whose values are lists of strings.
 */
public class PolicyDecisionContext extends AbstractContext {

    /** Name used to retrieve this context in the whole route. */
    public static final String NAME = "policyDecision";

    private final JsonValue advices;

    /**
     * Creates a new context.
     *
     * @param parent the parent context
     * @param advices the advices of the decision, as {@code {"type": ["value", ...]}}
     */
    public PolicyDecisionContext(final Context parent, final JsonValue advices) {
        super(parent, NAME);
        this.advices = Objects.requireNonNull(advices);
    }

    /**
     * Returns the advices, keyed by advice type.
     *
     * @return a copy of the advices
     */
    public Map<String, Object> getAdvices() {
        return advices.copy().asMap();
    }

    /**
     * Returns the advices as a JSON object.
     *
     * @return a copy of the advices
     */
    public JsonValue getJsonAdvices() {
        return advices.copy();
    }
}
