// Stand-in for the outside utility library: a length of time read from text such as "30 minutes".
package org.braledex.util.time;

import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A length of time as a value and a {@link TimeUnit}, which may also be zero or unlimited.
 * Text such as {@code "2 hours 30 minutes"}, {@code "5 sec"}, {@code "unlimited"} or {@code "zero"} is accepted.
 */
public final class Duration implements Comparable<Duration> {

    /** The unlimited duration. */
    public static final Duration UNLIMITED = new Duration(Long.MAX_VALUE, TimeUnit.DAYS);

    /** The zero duration. */
    public static final Duration ZERO = new Duration(0, TimeUnit.SECONDS);

    private static final Pattern PART = Pattern.compile("(\\d+)\\s*([a-z]+)");
    private static final Pattern SEPARATOR = Pattern.compile("[\\s,]*");
    private static final Map<String, TimeUnit> UNITS = new HashMap<>();

    static {
        for (TimeUnit unit : TimeUnit.values()) {
            String plural = unit.name().toLowerCase(Locale.ROOT);
            UNITS.put(plural, unit);
            UNITS.put(plural.substring(0, plural.length() - 1), unit);
        }
        for (String name : new String[] {"ns", "nsec", "nsecs"}) {
            UNITS.put(name, TimeUnit.NANOSECONDS);
        }
        for (String name : new String[] {"us", "usec", "usecs"}) {
            UNITS.put(name, TimeUnit.MICROSECONDS);
        }
        for (String name : new String[] {"ms", "msec", "msecs", "millis"}) {
            UNITS.put(name, TimeUnit.MILLISECONDS);
        }
        for (String name : new String[] {"s", "sec", "secs"}) {
            UNITS.put(name, TimeUnit.SECONDS);
        }
        for (String name : new String[] {"m", "min", "mins"}) {
            UNITS.put(name, TimeUnit.MINUTES);
        }
        for (String name : new String[] {"h", "hr", "hrs"}) {
            UNITS.put(name, TimeUnit.HOURS);
        }
        UNITS.put("d", TimeUnit.DAYS);
    }

    private final long value;
    private final TimeUnit unit;

    private Duration(final long value, final TimeUnit unit) {
        this.value = value;
        this.unit = unit;
    }

    /**
     * Returns a duration of {@code value} {@code unit}s.
     *
     * @param value the value, not negative
     * @param unit the unit
     * @return the duration ({@link #ZERO} for a zero value)
     * @throws IllegalArgumentException if the value is negative
     */
    public static Duration duration(final long value, final TimeUnit unit) {
        if (value < 0) {
            throw new IllegalArgumentException("A duration can not be negative: " + value);
        }
        return value == 0 ? ZERO : new Duration(value, unit);
    }

    /**
     * Parses a duration such as {@code "1 hour"}, {@code "2 hours 30 minutes"} or {@code "10 ms"}, or one of the
     * words {@code unlimited}, {@code indefinite}, {@code infinity}, {@code zero} and {@code disabled}.
     * Several parts are added up in the finest unit among them.
     *
     * @param text the text
     * @return the duration
     * @throws IllegalArgumentException if the text is not a duration
     */
    public static Duration duration(final String text) {
        if (text == null) {
            throw new IllegalArgumentException("A duration can not be null");
        }
        String normalized = text.trim().toLowerCase(Locale.ROOT);
        switch (normalized) {
        case "unlimited":
        case "indefinite":
        case "infinity":
            return UNLIMITED;
        case "zero":
        case "disabled":
            return ZERO;
        default:
            break;
        }
        Matcher matcher = PART.matcher(normalized);
        int position = 0;
        long total = 0;
        TimeUnit finest = null;
        while (matcher.find()) {
            if (!SEPARATOR.matcher(normalized.substring(position, matcher.start())).matches()) {
                break;
            }
            TimeUnit unit = UNITS.get(matcher.group(2));
            if (unit == null) {
                throw new IllegalArgumentException("Unknown time unit '" + matcher.group(2) + "' in '" + text + "'");
            }
            long value;
            try {
                value = Long.parseLong(matcher.group(1));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Number too large in duration '" + text + "'", e);
            }
            if (finest == null) {
                finest = unit;
                total = value;
            } else if (unit.compareTo(finest) < 0) {
                total = Math.addExact(unit.convert(total, finest), value);
                finest = unit;
            } else {
                total = Math.addExact(total, finest.convert(value, unit));
            }
            position = matcher.end();
        }
        if (finest == null || position != normalized.length()) {
            throw new IllegalArgumentException("Not a duration: '" + text + "'");
        }
        return duration(total, finest);
    }

    /**
     * Returns the value, in {@link #getUnit()}s.
     *
     * @return the value
     */
    public long getValue() {
        return value;
    }

    /**
     * Returns the unit of {@link #getValue()}.
     *
     * @return the unit
     */
    public TimeUnit getUnit() {
        return unit;
    }

    /**
     * Returns this duration in another unit, truncated; {@link Long#MAX_VALUE} if unlimited or too large.
     *
     * @param target the unit
     * @return the value in that unit
     */
    public long to(final TimeUnit target) {
        return isUnlimited() ? Long.MAX_VALUE : target.convert(value, unit);
    }

    /**
     * Returns this duration as a {@link java.time.Duration}; unlimited gives the longest one.
     *
     * @return the duration
     */
    public java.time.Duration toJavaDuration() {
        return isUnlimited() ? ChronoUnit.FOREVER.getDuration() : java.time.Duration.of(value, unit.toChronoUnit());
    }

    /**
     * Tells whether this duration is zero.
     *
     * @return whether it is zero
     */
    public boolean isZero() {
        return value == 0;
    }

    /**
     * Tells whether this duration is unlimited.
     *
     * @return whether it is unlimited
     */
    public boolean isUnlimited() {
        return this == UNLIMITED;
    }

    @Override
    public int compareTo(final Duration other) {
        if (isUnlimited() || other.isUnlimited()) {
            return Boolean.compare(isUnlimited(), other.isUnlimited());
        }
        TimeUnit finest = unit.compareTo(other.unit) < 0 ? unit : other.unit;
        return Long.compare(finest.convert(value, unit), finest.convert(other.value, other.unit));
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof Duration && compareTo((Duration) o) == 0;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(to(TimeUnit.NANOSECONDS));
    }

    /** Returns text that {@link #duration(String)} reads back, such as {@code "30 minutes"}. */
    @Override
    public String toString() {
        if (isUnlimited()) {
            return "unlimited";
        }
        if (isZero()) {
            return "zero";
        }
        String name = unit.name().toLowerCase(Locale.ROOT);
        return value + " " + (value == 1 ? name.substring(0, name.length() - 1) : name);
    }
}
