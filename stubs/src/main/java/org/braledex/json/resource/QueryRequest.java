// Stand-in for the outside JSON resource library: a request to query a resource (only passed along here).
package org.braledex.json.resource;

/**
 * A request to query a resource.
 */
public final class QueryRequest extends Request {

    QueryRequest(final ResourcePath resourcePath) {
        super(resourcePath);
    }
}
