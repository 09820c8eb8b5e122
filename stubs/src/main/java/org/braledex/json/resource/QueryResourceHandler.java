// Stand-in for the outside JSON resource library: receives the resources a query finds (only passed along here).
package org.braledex.json.resource;

/**
 * Receives each resource a query finds; the project only passes it along.
 */
public interface QueryResourceHandler {
}
