// Stand-in for the outside utility library: closing resources quietly.
package org.braledex.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Closes resources, ignoring failures. */
public final class Closeables {

    private static final Logger logger = LoggerFactory.getLogger(Closeables.class);

    private Closeables() {
    }

    /**
     * Closes each resource that is not null; failures are logged and ignored.
     *
     * @param resources the resources, may hold nulls
     */
    public static void closeSilently(final AutoCloseable... resources) {
        if (resources == null) {
            return;
        }
        for (final AutoCloseable resource : resources) {
            if (resource != null) {
                try {
                    resource.close();
                } catch (Exception e) {
                    logger.debug("Failed to close {}", resource, e);
                }
            }
        }
    }
}
