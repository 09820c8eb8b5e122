package org.braledex.openig.ping.protect;

/**
 * Utilities for PingOneProtect filters.
 *
 * @see PingOneProtectEvaluationFilter
 * @see PingOneProtectFeedbackFilter
 * @see PingOneProtectThreatLevelRoutingHandler
 */
final class ProtectUtils {
    /**
     * Constant names are the values accepted for the completionStatus setting.
     */
    enum CompletionStatus {
        FAILED, SUCCESS
    }

    /**
     * Names are written to the session as the level string and compared with it.
     */
    enum ProtectRiskLevel {
        LOW, MEDIUM, HIGH
    }

    private ProtectUtils() {
        // empty constructor; prevent instantiation of class
    }
}
