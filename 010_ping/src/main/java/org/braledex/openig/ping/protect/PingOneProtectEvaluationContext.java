package org.braledex.openig.ping.protect;

import java.util.Objects;

import org.braledex.json.JsonValue;
import org.braledex.json.JsonValueException;
import org.braledex.services.context.AbstractContext;
import org.braledex.services.context.Context;

/**
 * Created by {@link PingOneProtectEvaluationFilter} and used by {@link PingOneProtectFeedbackFilter}
 * for storing evaluation results and session state data.
 *
 * <p><b>Fields description:</b></p>
 * <ul>
 *     <li>{@code evaluationId}  -  the PingOne Protect evaluation unique identifier</li>
 *     <li>{@code level} - the evaluation outcome level</li>
 *     <li>{@code score} - the evaluation score</li>
 *     <li>{@code clientIpAddress} - the client  Ip address</li>
 * </ul>
 */
public final class PingOneProtectEvaluationContext extends AbstractContext {

    /**
     * The PingOne Protect context name.
     */
    public static final String NAME = "pingOneProtect";

    /**
     * Expected result shape: {"id": ..., "event": {"ip": ...}, "result": {"level": ..., "score":
     * ...}}. The id is top level and the other three fields are nested.
     */
    static final String EVALUATION_ID = "id";

    static final String EVALUATION_EVENT = "event";

    static final String EVALUATION_EVENT_IP = "ip";

    static final String EVALUATION_RESULT = "result";

    static final String EVALUATION_RESULT_LEVEL = "level";

    static final String EVALUATION_RESULT_SCORE = "score";

    private final String evaluationId;

    private final String level;

    private final int score;

    private final String clientIpAddress;

    /**
     * This is the only mutable field. It starts true or false at creation, and setComplete only
     * ever clears it.
     */
    private boolean isPendingCompletion;

    /**
     * Creates a PingOne Protect Evaluation Context from the evaluation result.
     * The created context is pending completion.
     *
     * @param parent the parent context
     * @param evaluationResultJson the evaluation result as JSON object
     * @return the PingOne Evaluation Context
     * @throws IllegalStateException if the evaluation result has an invalid data format
     */
    static PingOneProtectEvaluationContext newEvaluationContext(final Context parent,
                                                                final JsonValue evaluationResultJson) {
        // A null result fails with NullPointerException, not the IllegalStateException documented
        // for malformed data.
        Objects.requireNonNull(evaluationResultJson);

        // Any missing key or wrongly typed value raises JsonValueException, which is rethrown
        // below as IllegalStateException. Callers therefore need to handle only one exception
        // type.
        try {
            final JsonValue eventObjectJson = evaluationResultJson.get(EVALUATION_EVENT)
                                                                  .required();

            final JsonValue resultObjectJson = evaluationResultJson.get(EVALUATION_RESULT)
                                                                   .required();

            // A fresh evaluation always starts pending completion. Only contexts rebuilt from
            // session state may start complete.
            return new PingOneProtectEvaluationContext(parent,
                    evaluationResultJson.get(EVALUATION_ID)
                                        .required()
                                        .asString(),
                    resultObjectJson.get(EVALUATION_RESULT_LEVEL)
                                    .required()
                                    .asString(),
                    resultObjectJson.get(EVALUATION_RESULT_SCORE)
                                    .required()
                                    .asInteger(),
                    eventObjectJson.get(EVALUATION_EVENT_IP)
                                   .required()
                                   .asString(),
                    true);
        } catch (JsonValueException exception) {
            throw new IllegalStateException("Evaluation result has invalid data format",
                    exception);
        }
    }

    /**
     * Creates a PingOne Protect Evaluation Context from the last evaluation
     * stored in the Protect session state.
     *
     * @param parent the parent context
     * @param sessionState the Protect session state
     * @param isPendingCompletion whether the evaluation is pending completion
     * @return the PingOne Evaluation Context
     */
    static PingOneProtectEvaluationContext newEvaluationContext(final Context parent,
                                                                final ProtectSessionState sessionState,
                                                                final boolean isPendingCompletion) {
        // A missing id, level or IP in session state throws NullPointerException here. The score
        // is a primitive and has no null check.
        final String evaluationId = Objects.requireNonNull(sessionState.getLastEvaluationId());

        final String level = Objects.requireNonNull(sessionState.getLastEvaluationLevel());

        final int score = sessionState.getLastEvaluationScore();

        final String clientIpAddress = Objects.requireNonNull(sessionState.getLastEvaluationClientIpAddress());

        return new PingOneProtectEvaluationContext(parent,
                evaluationId, level, score, clientIpAddress, isPendingCompletion);
    }

    private PingOneProtectEvaluationContext(final Context parent,
                                            final String evaluationId,
                                            final String level,
                                            final int score,
                                            final String clientIpAddress,
                                            final boolean isPendingCompletion) {
        // Registered under NAME, so code that looks this context up by the name "pingOneProtect"
        // finds it in the context chain.
        super(parent, NAME);
        this.evaluationId = Objects.requireNonNull(evaluationId);
        this.level = Objects.requireNonNull(level);
        this.score = score;
        this.clientIpAddress = Objects.requireNonNull(clientIpAddress);
        this.isPendingCompletion = isPendingCompletion;
    }

    /**
     * Gets the PingOne Protect evaluation ID.
     *
     * @return the PingOne Protect evaluation ID
     */
    public String getEvaluationId() {
        return evaluationId;
    }

    /**
     * Gets the PingOne Protect evaluation outcome level.
     *
     * @return the PingOne Protect evaluation outcome level
     */
    public String getLevel() {
        return level;
    }

    /**
     * Gets the PingOne Protect evaluation score.
     *
     * @return the PingOne Protect evaluation score
     */
    public int getScore() {
        return score;
    }

    /**
     * Gets the PingOne Protect evaluation client IP address.
     *
     * @return the PingOne Protect evaluation client IP address
     */
    public String getClientIpAddress() {
        return clientIpAddress;
    }

    /**
     * Checks if the evaluation context is pending completion.
     *
     * @return {@code true} if the evaluation context is pending completion,
     * otherwise {@code false}
     */
    public boolean isPendingCompletion() {
        return isPendingCompletion;
    }

    /**
     * Marks the evaluation context as complete.
     */
    public void setComplete() {
        // This is one-way. No shown code sets the context back to pending.
        isPendingCompletion = false;
    }
}
