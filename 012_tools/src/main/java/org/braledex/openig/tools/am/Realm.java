package org.braledex.openig.tools.am;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.braledex.openig.tools.Utils;
import org.braledex.util.Reject;
import org.braledex.util.Strings;

/**
 * Java representation of an AM realm.
 */
public final class Realm {

    /** The separator for paths. */
    private static final String SEPARATOR = "/";

    /** The name of the root realm. */
    private static final String FULL_ROOT_NAME = "root";

    /** List of valid root name definitions. */
    private static final List<String> ROOT_NAMES = Arrays.asList(SEPARATOR, FULL_ROOT_NAME,
                                                                 SEPARATOR + FULL_ROOT_NAME);

    /** A static instance used to define the root realm. */
    public static final Realm ROOT_REALM = new Realm(Collections.emptyList());

    /**
     * The name of the realm. Never {@code null}. Example: "/" or "/customer/identities". The root realm name is
     * always represented by "/".
     */
    private final String name;

    /**
     * Realm components by name. Never {@code null}.
     */
    private final List<String> segments;

    /**
     * Build a realm instance from the given segments.
     *
     * @param segments the effective path elements.
     */
    private Realm(final List<String> segments) {
        Reject.ifNull(segments, "The realm components must not be null.");
        // With no segments the name is "/"; otherwise the segments are joined, for example
        // ["a","b"] gives "/a/b".
        this.name = SEPARATOR + segments.stream().collect(Collectors.joining(SEPARATOR));
        this.segments = Utils.immutable(segments, ArrayList::new);
    }

    /**
     * Returns the {@link Realm} instance matching the given string. (example: {@literal /customer/identities/employees}
     * becomes ["customer", "identities", "employees"]).
     * The root realm should always be matched by {@literal /} or {@literal null} value.
     *
     * @param name the realm's name or path (if nested into other realms).
     * @return a realm instance.
     * @throws IllegalArgumentException if the name cannot be parsed into any realm segment.
     */
    public static Realm parseRealm(final String name) {
        if (Strings.isNullOrEmpty(name) || ROOT_NAMES.contains(name.trim())) {
            return ROOT_REALM;
        }
        // Runs of whitespace become one separator, so "customer identities" becomes
        // "customer/identities".
        String cleaned = name.trim()
                             .replaceAll("\\s+", " ")
                             .replaceAll(" ", SEPARATOR);
        // Empty parts and every "realms" part are dropped. "/realms/root/realms/alpha" gives
        // ["root","alpha"].
        List<String> segments = Stream.of(cleaned.split(SEPARATOR))
                                      .filter(item -> !"".equals(item) && !"realms".equals(item))
                                      .collect(Collectors.toList());
        // Input made only of separators or "realms", such as "//" or "/realms", cannot be parsed.
        if (segments.isEmpty()) {
            throw new IllegalArgumentException(String.format("Invalid realm name: '%s'. Unable to parse this string.",
                                                             cleaned));
        }
        // Only a leading "root" is removed. "/realms/root" therefore leaves no segments, producing
        // a new realm named "/".
        if (segments.get(0).equals(FULL_ROOT_NAME)) {
            // Strip root name
            segments.remove(0);
        }
        return new Realm(segments);
    }

    /**
     * Gets the name of the realm.
     *
     * @return the name of the realm, never {@code null}.
     */
    public String getName() {
        return name;
    }

    /**
     * Gets the ordered list of realm components.
     *
     * @return the ordered list of realm components, never {@code null}.
     */
    public List<String> getSegments() {
        return segments;
    }
}
