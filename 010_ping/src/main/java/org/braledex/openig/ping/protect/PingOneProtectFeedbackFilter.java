package org.braledex.openig.ping.protect;

import static org.braledex.json.JsonValueFunctions.enumConstant;
import static org.braledex.openig.el.Bindings.bindings;
import static org.braledex.openig.ping.protect.ProtectSessionState.protectSessionStateName;
import static org.braledex.openig.ping.protect.ProtectUtils.CompletionStatus.FAILED;
import static org.braledex.openig.ping.protect.ProtectUtils.CompletionStatus.SUCCESS;

import java.util.Objects;

import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.session.Session;
import org.braledex.http.session.SessionContext;
import org.braledex.openig.el.Expression;
import org.braledex.openig.heap.GenericHeaplet;
import org.braledex.openig.heap.HeapException;
import org.braledex.openig.model.type.service.NoTypeInfo;
import org.braledex.openig.ping.protect.ProtectUtils.CompletionStatus;
import org.braledex.openig.ping.protect.ProtectUtils.ProtectRiskLevel;
import org.braledex.services.context.Context;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link Filter} that can provide feedback on the authenticity of the request after the authentication attempt has
 * completed.
 *
 * <pre>
 *     {@code
 *     {
 *          "name": "PingOneProtectFeedbackFilter",
 *          "type": "PingOneProtectFeedbackFilter",
 *          "config": {
 *              "completionStatus": "${contexts.router.attributes.authResult}",
 *              "postSuccessSessionStateRiskLevel": "LOW"
 *        }
 *      }
 *     }
 * </pre>
 *
 * Configuration fields:
 *
 * <dl>
 *     <dt>completionStatus</dt>
 *     <dd>
 *         Specifies the status of the external-to-PingOne Protect authentication flow, will be SUCCESS or FAILED.
 *         Evaluated for each request. Defaults to FAILED.</dd>
 *
 *     <dt>postSuccessSessionStateRiskLevel</dt>
 *     <dd>
 *         An optional risk level that is applied to the PingOne Protect session state once a successful login has been
 *         achieved. Valid values are HIGH, MEDIUM and LOW.
 *         </dd>
 * </dl>
 *
 * @see PingOneProtectEvaluationFilter
 * @see PingOneProtectThreatLevelRoutingHandler
 */
public class PingOneProtectFeedbackFilter implements Filter {
    /** Logger. */
    private static final Logger logger = LoggerFactory.getLogger(PingOneProtectFeedbackFilter.class);
    private static final String CONFIG_EVALUATION_COMPLETION_STATUS = "completionStatus";
    private static final String CONFIG_SESSION_STATE_RISK_LEVEL = "postSuccessSessionStateRiskLevel";

    private final Expression<CompletionStatus> completionStatus;
    private final ProtectRiskLevel localSessionSuccessRiskLevel;

    @VisibleForTesting
    PingOneProtectFeedbackFilter(final Expression<CompletionStatus> completionStatus,
                                 final ProtectRiskLevel localSessionSuccessRiskLevel) {
        // completionStatus must not be null; the heaplet defaults it to FAILED when the config
        // omits it, and a request for which it gives no value counts as FAILED.
        this.completionStatus = Objects.requireNonNull(completionStatus);
        this.localSessionSuccessRiskLevel = localSessionSuccessRiskLevel;
    }

    @Override
    public Promise<Response, NeverThrowsException> filter(Context context, Request request, Handler next) {
        // Fail fast with a clear message, since the session update and the context lookup below
        // both rely on an earlier evaluation.
        if (!context.containsContext(PingOneProtectEvaluationContext.class)) {
            throw new IllegalStateException("This filter requires PingOneProtectEvaluationFilter to be present earlier "
                                            + "in the filter chain");
        }
        // Runs before the next handler, so the reset level is already in the session when
        // downstream handlers read it.
        CompletionStatus status = Objects.requireNonNullElse(completionStatus.eval(bindings(context, request)), FAILED);
        updateSessionState(context, status);
        PingOneProtectEvaluationContext evalContext =
                context.asContext(PingOneProtectEvaluationContext.class);
        if (evalContext.isPendingCompletion()) {
            String evaluationId = evalContext.getEvaluationId();
            logger.trace("Providing PingOne Protect feedback for evaluation id {} with completion status {}",
                         evaluationId, status);
        }
        return next.handle(context, request);
    }

    private void updateSessionState(Context context, CompletionStatus status) {
        // Only a SUCCESS status with a configured risk level changes the session; FAILED or a null
        // level leaves it untouched.
        if (!status.equals(SUCCESS) || (localSessionSuccessRiskLevel == null)) {
            return;
        }

        Session session = context.asContext(SessionContext.class).getSession();
        // The state key includes the route id, so each route keeps its own Protect state. This
        // requires a RoutingContext as well as a SessionContext.
        ProtectSessionState sessionState = new ProtectSessionState(protectSessionStateName(context), session);

        // Writes only when the stored level differs. For example, a stored "HIGH" with LOW
        // configured becomes "LOW"; a stored "LOW" is left as it is.
        if (!localSessionSuccessRiskLevel.name().equals(sessionState.getLastEvaluationLevel())) {
            String resetRiskLevel = localSessionSuccessRiskLevel.name();
            logger.trace("Resetting local session state evaluation with id {} to level {}",
                         sessionState.getLastEvaluationId(),
                         resetRiskLevel);
            sessionState.setLastEvaluationLevel(resetRiskLevel);

            // ProtectSessionState works on a copy, so the change reaches the session only through
            // this put. getState() throws NullPointerException unless every required field from an
            // earlier evaluation is already stored.
            session.put(protectSessionStateName(context), sessionState.getState());
        }
    }

    /**
     * Creates and initializes PingOneProtectFeedbackFilter in a heap environment.
     */
    @NoTypeInfo
    public static class Heaplet extends GenericHeaplet {
        @Override
        public Object create() throws HeapException {
            Expression<CompletionStatus> evaluationCompletionStatus = config.get(CONFIG_EVALUATION_COMPLETION_STATUS)
                    .defaultTo(FAILED.name())
                    .as(expression(CompletionStatus.class));
            // No default here: an absent value yields null, which turns the session reset off.
            ProtectRiskLevel localSessionSuccessRiskLevel = config.get(CONFIG_SESSION_STATE_RISK_LEVEL)
                    .as(evaluatedWithHeapProperties())
                    .as(enumConstant(ProtectRiskLevel.class));

            return new PingOneProtectFeedbackFilter(evaluationCompletionStatus, localSessionSuccessRiskLevel);
        }
    }
}
