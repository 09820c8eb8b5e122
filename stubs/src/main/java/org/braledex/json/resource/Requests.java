// Stand-in for the outside JSON resource library: request factory.
package org.braledex.json.resource;

/**
 * Creates requests.
 */
public final class Requests {

    private Requests() {
    }

    /**
     * Returns a new request to perform the given action on the given resource.
     *
     * @param resourcePath the resource path
     * @param action the action's name
     * @return the request
     */
    public static ActionRequest newActionRequest(final ResourcePath resourcePath, final String action) {
        return new ActionRequest(resourcePath, action);
    }

    /**
     * Returns a new request to read the given resource.
     *
     * @param resourcePath the resource path, not URL-encoded
     * @return the request
     */
    public static ReadRequest newReadRequest(final String resourcePath) {
        return new ReadRequest(ResourcePath.valueOf(resourcePath));
    }
}
