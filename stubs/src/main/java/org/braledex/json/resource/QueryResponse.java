// Stand-in for the outside JSON resource library: the answer to a query (only passed along here).
package org.braledex.json.resource;

/**
 * The answer to a query, once every resource found has been given to the {@link QueryResourceHandler}.
 */
public interface QueryResponse extends Response {
}
