// Stand-in for the outside JSON resource library: the path of a resource.
package org.braledex.json.resource;

/**
 * The path of a resource relative to a request handler, for example {@code sessions/} or {@code users/demo}.
 */
public final class ResourcePath {

    private final String path;

    private ResourcePath(final String path) {
        this.path = path;
    }

    /**
     * Returns the path for the given (not URL-encoded) string; a leading slash is dropped.
     *
     * @param path the path
     * @return the resource path
     */
    public static ResourcePath valueOf(final String path) {
        return new ResourcePath(path.startsWith("/") ? path.substring(1) : path);
    }

    @Override
    public String toString() {
        return path;
    }
}
