package org.braledex.openig.openam.session;

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;

import org.braledex.util.Reject;

/**
 * Represents an activity marker, this is the info usually carried by an activity tracker for a given session.
 */
class ActivityMarker {
    private final Instant lastAccess;
    private final Duration idleTimeout;
    private final String ssoTokenBinding;

    /**
     * Creates an activity marker for the given {@code lastAccess} time.
     *
     * @param lastAccess       last access time
     * @param idleTimeout      idle timeout to apply to this marker (can be shorter than the max idle timeout allowed)
     * @param ssoTokenBinding  SSOToken hashcode that binds this marker to the session, can be anything hashable, but a
     *                         {@link java.security.MessageDigest} is recommended
     */
    ActivityMarker(Instant lastAccess, Duration idleTimeout, String ssoTokenBinding) {
        // A blank binding is rejected because the filter compares this value with the token digest
        // to decide whether the marker belongs to the current session.
        Reject.ifBlank(ssoTokenBinding, "The session token binding hash is required");
        this.lastAccess = Objects.requireNonNull(lastAccess);
        this.idleTimeout = Objects.requireNonNull(idleTimeout);
        this.ssoTokenBinding = ssoTokenBinding;
    }

    Instant lastAccess() {
        return lastAccess;
    }

    Duration idleTimeout() {
        return idleTimeout;
    }

    String ssoTokenBinding() {
        return ssoTokenBinding;
    }

    @Override
    public String toString() {
        // The timeout is printed in whole seconds, so any fraction of a second is cut off. The
        // binding is a digest rather than the raw token, so the filter can log this string at
        // debug level.
        return "ActivityMarker{lastAccess=" + lastAccess + ", idleTimeout=" + idleTimeout.toSeconds() + " sec"
                + ", ssoTokenBinding=" + ssoTokenBinding + "}";
    }
}
