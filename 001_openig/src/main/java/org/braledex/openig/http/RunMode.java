package org.braledex.openig.http;

/**
 * The mode the product runs in, read from the {@code mode} of {@code admin.json} or the {@code ig.run.mode}
 * property.
 */
public enum RunMode {
    /** All endpoints are open: for evaluation and development only. */
    DEVELOPMENT,
    /** The default mode. */
    PRODUCTION
}
