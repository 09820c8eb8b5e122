// Stand-in for the outside JSON resource library: a request to patch a resource (only passed along here).
package org.braledex.json.resource;

/**
 * A request to patch a resource.
 */
public final class PatchRequest extends Request {

    PatchRequest(final ResourcePath resourcePath) {
        super(resourcePath);
    }
}
