// Stand-in for the outside secrets library: the base of every secret.
package org.braledex.secrets;

import java.time.Instant;

/** A secret with a stable identifier and an expiry time. */
public abstract class Secret {

    private final String stableId;
    private final Instant expiryTime;

    /**
     * Takes the identifier and the expiry time from the builder.
     *
     * @param builder the builder
     */
    protected Secret(final SecretBuilder builder) {
        this.stableId = builder.getStableId();
        this.expiryTime = builder.getExpiryTime();
    }

    /**
     * Returns the identifier that stays the same for the same secret material (a key id).
     *
     * @return the stable id
     */
    public String getStableId() {
        return stableId;
    }

    /**
     * Returns the instant from which the secret is no longer valid.
     *
     * @return the expiry time
     */
    public Instant getExpiryTime() {
        return expiryTime;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{stableId=" + stableId + ", expiryTime=" + expiryTime + "}";
    }
}
