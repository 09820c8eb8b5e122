// Stand-in for the outside JSON resource library: a request to create a resource (only passed along here).
package org.braledex.json.resource;

/**
 * A request to create a resource.
 */
public final class CreateRequest extends Request {

    CreateRequest(final ResourcePath resourcePath) {
        super(resourcePath);
    }
}
