package org.braledex.openig.util;

import com.google.common.net.InetAddresses;

import java.net.InetAddress;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Matches IP addresses against a CIDR pattern such as {@code 192.168.0.0/16} or {@code ::1/128}; a pattern
 * without a prefix length matches one address.
 */
public final class InetAddressMask implements Predicate<InetAddress> {

    private final String pattern;
    private final byte[] network;
    private final int prefixLength;

    private InetAddressMask(final String pattern) {
        this.pattern = pattern;
        final int slash = pattern.indexOf('/');
        final String address = slash < 0 ? pattern : pattern.substring(0, slash);
        this.network = InetAddresses.forString(address.trim()).getAddress();
        final int bits = network.length * 8;
        this.prefixLength = slash < 0 ? bits : Integer.parseInt(pattern.substring(slash + 1).trim());
        if (prefixLength < 0 || prefixLength > bits) {
            throw new IllegalArgumentException("Invalid prefix length in CIDR pattern '" + pattern + "'");
        }
    }

    /**
     * Parses CIDR patterns.
     *
     * @param patterns the CIDR patterns
     * @return one mask per pattern
     * @throws IllegalArgumentException if a pattern is not a valid CIDR pattern
     */
    public static List<InetAddressMask> fromCidrPatterns(final List<String> patterns) {
        return patterns.stream().map(InetAddressMask::new).collect(Collectors.toList());
    }

    @Override
    public boolean test(final InetAddress address) {
        final byte[] bytes = address.getAddress();
        if (bytes.length != network.length) {
            return false;
        }
        final int fullBytes = prefixLength / 8;
        for (int i = 0; i < fullBytes; i++) {
            if (bytes[i] != network[i]) {
                return false;
            }
        }
        final int remainingBits = prefixLength % 8;
        if (remainingBits == 0) {
            return true;
        }
        final int mask = (0xFF << (8 - remainingBits)) & 0xFF;
        return (bytes[fullBytes] & mask) == (network[fullBytes] & mask);
    }

    @Override
    public String toString() {
        return pattern;
    }
}
