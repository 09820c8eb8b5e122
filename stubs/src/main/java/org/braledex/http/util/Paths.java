// Stand-in for the outside HTTP library: helpers for URI paths.
package org.braledex.http.util;

/** Helpers for URI paths. */
public final class Paths {

    private Paths() {
    }

    /**
     * Adds a leading slash if the path has none.
     *
     * @param path the path, may be null
     * @return the path starting with a slash, or null
     */
    public static String addLeadingSlash(final String path) {
        return path == null || path.startsWith("/") ? path : "/" + path;
    }

    /**
     * Removes one leading slash, if any.
     *
     * @param path the path, may be null
     * @return the path without a leading slash, or null
     */
    public static String removeLeadingSlash(final String path) {
        return path != null && path.startsWith("/") ? path.substring(1) : path;
    }

    /**
     * Adds a trailing slash if the path has none.
     *
     * @param path the path, may be null
     * @return the path ending with a slash, or null
     */
    public static String addTrailingSlash(final String path) {
        return path == null || path.endsWith("/") ? path : path + "/";
    }

    /**
     * Removes one trailing slash, if any.
     *
     * @param path the path, may be null
     * @return the path without a trailing slash, or null
     */
    public static String removeTrailingSlash(final String path) {
        return path != null && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }
}
