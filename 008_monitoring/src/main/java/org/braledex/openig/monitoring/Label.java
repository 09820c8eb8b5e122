package org.braledex.openig.monitoring;

import org.braledex.monitoring.api.instrument.Tag;

/**
 * {@link Tag} labels used for metrics.
 */
public enum Label {

    /** Local host+port. */
    LOCAL("local"),
    /** Remote host+port. */
    REMOTE("remote"),
    /** HTTP method (GET, POST, etc...). */
    HTTP_METHOD("method"),
    /** HTTP code (200, 404, etc...). */
    HTTP_CODE("code"),
    /** Simple class name (without package). */
    CLASS_NAME("class"),
    /** Pool type. */
    POOL_TYPE("pool_type"),
    /** Pool name. */
    POOL_NAME("pool_name"),
    /** WebSocket frame type. */
    WEBSOCKET_FRAME_TYPE("frame_type");

    /**
     * The tag key actually emitted, distinct from the enum constant's name().
     */
    private final String labelOutput;

    Label(final String labelOutput) {
        this.labelOutput = labelOutput;
    }

    /**
     * Returns a new {@link Tag} with a value for this label.
     *
     * @param value
     *  the value associated with this label
     * @return the resulting tag
     */
    public Tag tag(final String value) {
        // HTTP_METHOD.tag("GET") yields a tag with key "method" and value "GET".
        return Tag.of(labelOutput, value);
    }
}
