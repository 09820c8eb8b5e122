// Stand-in for the outside HTTP library: a major.minor version of a protocol or resource.
package org.braledex.http.routing;

import java.util.Objects;

/** A version made of a major and a minor number, written {@code major.minor}. */
public final class Version implements Comparable<Version> {

    private final int major;
    private final int minor;

    private Version(final int major, final int minor) {
        this.major = major;
        this.minor = minor;
    }

    /**
     * Returns the version {@code major.0}.
     *
     * @param major the major number
     * @return the version
     */
    public static Version version(final int major) {
        return new Version(major, 0);
    }

    /**
     * Returns the version {@code major.minor}.
     *
     * @param major the major number
     * @param minor the minor number
     * @return the version
     */
    public static Version version(final int major, final int minor) {
        return new Version(major, minor);
    }

    /**
     * Parses a version such as {@code "2"} or {@code "2.1"}.
     *
     * @param value the version string
     * @return the version
     * @throws IllegalArgumentException if the string is not a version
     */
    public static Version valueOf(final String value) {
        final String[] parts = value.trim().split("\\.", -1);
        if (parts.length > 2) {
            throw new IllegalArgumentException("Not a version: " + value);
        }
        try {
            return new Version(Integer.parseInt(parts[0]), parts.length == 2 ? Integer.parseInt(parts[1]) : 0);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a version: " + value, e);
        }
    }

    @Override
    public int compareTo(final Version other) {
        return major != other.major ? Integer.compare(major, other.major) : Integer.compare(minor, other.minor);
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof Version && compareTo((Version) o) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(major, minor);
    }

    @Override
    public String toString() {
        return major + "." + minor;
    }
}
