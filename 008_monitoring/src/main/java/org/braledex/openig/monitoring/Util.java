package org.braledex.openig.monitoring;

import org.braledex.monitoring.api.instrument.Tags;

/**
 * Gives useful methods in order to avoid duplication of code.
 */
public final class Util {

    private Util() { }

    /**
     * Returns the hierarchical name of a metric as {@code <metric name>_<tag value>_..._<tag value>}.
     *
     * @param name the metric base name
     * @param tags the {@link Tags} for which we want to get the hierarchical name
     * @return the hierarchical name
     */
    public static String toHierarchicalName(String name, final Tags tags) {
        final StringBuilder sb = new StringBuilder(name);
        // Only tag values are appended, in the order Tags iterates; keys are left out. Empty tags
        // return the name unchanged.
        tags.forEach(tag -> sb.append("_").append(tag.getValue()));
        return sb.toString();
    }
}
