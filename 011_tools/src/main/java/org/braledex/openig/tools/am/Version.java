package org.braledex.openig.tools.am;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.braledex.util.Reject;
import org.braledex.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Semantic Version parser.
 * Accepts partial versions: for instance, {@code 6.0} maps to {@code 6.0.0}
 */
public class Version implements Comparable<Version> {
    private static final Logger logger = LoggerFactory.getLogger(Version.class);
    private static final Pattern VERSION_FORMAT =
            Pattern.compile("^(?<major>\\d+)(\\.(?<minor>\\d+)(\\.(?<micro>\\d+).*)?)?");
    private final int major;
    private final int minor;
    private final int micro;

    /**
     * Parse a version string.
     *
     * @param in          the version to parse
     * @return the parsed value if it matches the semantic version
     */
    public static Version of(final String in) {
        // Null and empty input are rejected before trimming. Blank input such as "  " gets past
        // this check, trims to an empty string and fails the match below.
        Reject.ifTrue(Strings.isNullOrEmpty(in), "version string cannot be null or empty");
        Matcher matcher = VERSION_FORMAT.matcher(in.trim());
        if (!matcher.matches()) {
            logger.error("'{}' is an unsupported version format, expecting 'major[.minor[.micro]]' ", in);
            throw new IllegalArgumentException("Unsupported version format: " + in);
        }
        String major = matcher.group("major");
        // A missing minor or micro defaults to 0, so "6" parses equal to v(6, 0, 0).
        String minor = Optional.ofNullable(matcher.group("minor")).orElse("0");
        String micro = Optional.ofNullable(matcher.group("micro")).orElse("0");
        // Digit runs beyond int range, for example "99999999999", make Integer.parseInt throw
        // NumberFormatException.
        return new Version(Integer.parseInt(major), Integer.parseInt(minor), Integer.parseInt(micro));
    }

    /**
     * Short hand method to create version predicate such as {@code is(equalTo(v(6)))}.
     *
     * @param major the version's major component
     * @return the version
     */
    public static Version v(int major) {
        return v(major, 0);
    }

    /**
     * Short hand method to create version predicate such as {@code is(equalTo(v(6, 5)))}.
     *
     * @param major the version's major component
     * @param minor the version's minor component
     * @return the version
     */
    public static Version v(int major, int minor) {
        return v(major, minor, 0);
    }

    /**
     * Short hand method to create version predicate such as {@code is(equalTo(v(6, 5, 0)))}.
     *
     * @param major the version's major component
     * @param minor the version's minor component
     * @param micro the version's micro component
     * @return the version
     */
    public static Version v(int major, int minor, int micro) {
        return new Version(major, minor, micro);
    }

    /**
     * Constructor.
     *
     * @param major the version's major component
     * @param minor the version's minor component
     * @param micro the version's micro component
     */
    protected Version(int major, int minor, int micro) {
        // No validation: negative components are accepted through the v(...) factories.
        this.major = major;
        this.minor = minor;
        this.micro = micro;
    }

    /**
     * Return the major component.
     * @return the major component of the version.
     */
    public int major() {
        return major;
    }

    /**
     * Return the minor component.
     * @return the minor component of the version.
     */
    public int minor() {
        return minor;
    }

    /**
     * Return the micro component.
     * @return the micro component of the version.
     */
    public int micro() {
        return micro;
    }

    /**
     * Short-hand syntax for {@link Predicate#test}.
     *
     * @param predicate the predicate to test as a try
     * @return the result of the test
     */
    public boolean is(final Predicate<Version> predicate) {
        return predicate.test(this);
    }

    /**
     * Predicate: the tested version must be equals.
     *
     * @param version the version our condition must be equals to
     * @return a predicate testing if the version is equal to {@code version}
     */
    public static Predicate<Version> equalTo(final Version version) {
        // All predicates go through compareTo, which agrees with equals, so equalTo matches
        // exactly the versions that equals accepts.
        return (other) -> other.compareTo(version) == 0;
    }

    /**
     * Predicate: the tested version must be greater than {@code version}.
     *
     * @param version the version our condition must be higher to
     * @return a predicate testing if the version is greater than {@code version}
     */
    public static Predicate<Version> greaterThan(final Version version) {
        return (other) -> other.compareTo(version) > 0;
    }

    /**
     * Predicate: the tested version must be greater or equals {@code version}.
     *
     * @param version the version our condition must be higher to
     * @return a predicate testing if the version is greater than or equal version
     */
    public static Predicate<Version> greaterThanOrEqualTo(final Version version) {
        return (other) -> other.compareTo(version) >= 0;
    }

    /**
     * Predicate: the tested version must be lower than {@code version}.
     *
     * @param version the version our condition must be lower to
     * @return a predicate testing if the version is lower than specified version
     */
    public static Predicate<Version> lowerThan(final Version version) {
        return (other) -> other.compareTo(version) < 0;
    }

    /**
     * Predicate: the tested version must be lower or equals {@code version}.
     *
     * @param version the version our condition must be as good as or better to
     * @return a predicate testing if the version is lower or equal to
     */
    public static Predicate<Version> lowerThanOrEqualTo(final Version version) {
        return (other) -> other.compareTo(version) <= 0;
    }

    /**
     * Predicate: the version must be included between those value.
     *
     * @param minInclusive the minimal version allowed
     * @param maxInclusive the maximal version allowed
     * @return a predicate testing if the version is included in the specified bounds
     */
    public static Predicate<Version> between(final Version minInclusive,
                                             final Version maxInclusive) {
        // Both bounds are inclusive. strictlyBetween below excludes both.
        return Version.greaterThanOrEqualTo(minInclusive).and(Version.lowerThanOrEqualTo(maxInclusive));
    }

    /**
     * Predicate: the version must be strictly included between those values.
     *
     * @param minExclusive the minimal version allowed
     * @param maxExclusive the maximal version allowed
     * @return a predicate testing if the version is strictly included in the specified bounds
     */
    public static Predicate<Version> strictlyBetween(final Version minExclusive,
                                                     final Version maxExclusive) {
        return Version.greaterThan(minExclusive).and(Version.lowerThan(maxExclusive));
    }

    @Override
    public int compareTo(Version o) {
        // Components are compared numerically, most significant first, so 6.10.0 sorts after
        // 6.9.0.
        int majorComp = Integer.compare(major, o.major);
        if (majorComp != 0) {
            return majorComp;
        }
        int minorComp = Integer.compare(minor, o.minor);
        if (minorComp != 0) {
            return minorComp;
        }
        int microComp = Integer.compare(micro, o.micro);
        if (microComp != 0) {
            return microComp;
        }
        return 0;
    }

    @Override
    public String toString() {
        // Always prints three components, so a version parsed from "6" prints as "6.0.0".
        return String.format("%d.%d.%d", major, minor, micro);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Any Version subclass compares by its components only. An AmVersion 5.0.0 therefore
        // equals v(5), which keeps equals consistent with compareTo and hashCode.
        if (o instanceof Version) {
            Version version = (Version) o;
            return major == version.major
                    && minor == version.minor
                    && micro == version.micro;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(major, minor, micro);
    }
}
