package org.braledex.openig.http.protocol;

import org.braledex.http.header.ContentLengthHeader;

/** Helper for operations on headers, typically based on core HTTP header types. */
public final class HeaderUtils {

    /** A 'Content-Length' header with value zero. */
    public static final ContentLengthHeader CONTENT_LENGTH_ZERO_HEADER = new ContentLengthHeader(0);

    /**
     * Holds shared constants only. The Content-Length header constant is a single instance reused
     * by every caller.
     */
    private HeaderUtils() {
    }
}
