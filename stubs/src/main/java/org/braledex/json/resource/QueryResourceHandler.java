// Stand-in for the outside JSON resource library: receives the resources a query finds (only passed along here).
package org.braledex.json.resource;

/**
 * Receives each resource a query finds.
 */
@FunctionalInterface
public interface QueryResourceHandler {

    /**
     * Receives one resource.
     *
     * @param resource the resource found
     * @return {@code false} to stop the query
     */
    boolean handleResource(ResourceResponse resource);
}
