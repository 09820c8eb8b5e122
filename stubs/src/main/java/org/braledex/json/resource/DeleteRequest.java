// Stand-in for the outside JSON resource library: a request to delete a resource (only passed along here).
package org.braledex.json.resource;

/**
 * A request to delete a resource.
 */
public final class DeleteRequest extends Request {

    DeleteRequest(final ResourcePath resourcePath) {
        super(resourcePath);
    }
}
