// Stand-in for the outside JSON resource library: a request to update a resource (only passed along here).
package org.braledex.json.resource;

/**
 * A request to update a resource.
 */
public final class UpdateRequest extends Request {

    UpdateRequest(final ResourcePath resourcePath) {
        super(resourcePath);
    }
}
