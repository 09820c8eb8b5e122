package org.braledex.openig.util;

/**
 * The kind of HTTP message a component works on.
 */
public enum MessageType {
    /** The request. */
    REQUEST,
    /** The response. */
    RESPONSE
}
