// Stand-in for the outside HTTP library: the status of a response.
package org.braledex.http.protocol;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The status of a response: a code, a reason phrase and the family the code belongs to. */
public final class Status {

    private static final Map<Integer, Status> KNOWN = new ConcurrentHashMap<>();

    /** 100 Continue. */
    public static final Status CONTINUE = known(100, "Continue");

    /** 101 Switching Protocols. */
    public static final Status SWITCHING_PROTOCOLS = known(101, "Switching Protocols");

    /** 200 OK. */
    public static final Status OK = known(200, "OK");

    /** 201 Created. */
    public static final Status CREATED = known(201, "Created");

    /** 202 Accepted. */
    public static final Status ACCEPTED = known(202, "Accepted");

    /** 203 Non-Authoritative Information. */
    public static final Status NON_AUTHORITATIVE_INFO = known(203, "Non-Authoritative Information");

    /** 204 No Content. */
    public static final Status NO_CONTENT = known(204, "No Content");

    /** 205 Reset Content. */
    public static final Status RESET_CONTENT = known(205, "Reset Content");

    /** 206 Partial Content. */
    public static final Status PARTIAL_CONTENT = known(206, "Partial Content");

    /** 300 Multiple Choices. */
    public static final Status MULTIPLE_CHOICES = known(300, "Multiple Choices");

    /** 301 Moved Permanently. */
    public static final Status MOVED_PERMANENTLY = known(301, "Moved Permanently");

    /** 302 Found. */
    public static final Status FOUND = known(302, "Found");

    /** 303 See Other. */
    public static final Status SEE_OTHER = known(303, "See Other");

    /** 304 Not Modified. */
    public static final Status NOT_MODIFIED = known(304, "Not Modified");

    /** 307 Temporary Redirect. */
    public static final Status TEMPORARY_REDIRECT = known(307, "Temporary Redirect");

    /** 308 Permanent Redirect. */
    public static final Status PERMANENT_REDIRECT = known(308, "Permanent Redirect");

    /** 400 Bad Request. */
    public static final Status BAD_REQUEST = known(400, "Bad Request");

    /** 401 Unauthorized. */
    public static final Status UNAUTHORIZED = known(401, "Unauthorized");

    /** 403 Forbidden. */
    public static final Status FORBIDDEN = known(403, "Forbidden");

    /** 404 Not Found. */
    public static final Status NOT_FOUND = known(404, "Not Found");

    /** 405 Method Not Allowed. */
    public static final Status METHOD_NOT_ALLOWED = known(405, "Method Not Allowed");

    /** 406 Not Acceptable. */
    public static final Status NOT_ACCEPTABLE = known(406, "Not Acceptable");

    /** 408 Request Timeout. */
    public static final Status REQUEST_TIMEOUT = known(408, "Request Timeout");

    /** 409 Conflict. */
    public static final Status CONFLICT = known(409, "Conflict");

    /** 410 Gone. */
    public static final Status GONE = known(410, "Gone");

    /** 411 Length Required. */
    public static final Status LENGTH_REQUIRED = known(411, "Length Required");

    /** 412 Precondition Failed. */
    public static final Status PRECONDITION_FAILED = known(412, "Precondition Failed");

    /** 413 Payload Too Large. */
    public static final Status PAYLOAD_TOO_LARGE = known(413, "Payload Too Large");

    /** 415 Unsupported Media Type. */
    public static final Status UNSUPPORTED_MEDIA_TYPE = known(415, "Unsupported Media Type");

    /** 429 Too Many Requests. */
    public static final Status TOO_MANY_REQUESTS = known(429, "Too Many Requests");

    /** 500 Internal Server Error. */
    public static final Status INTERNAL_SERVER_ERROR = known(500, "Internal Server Error");

    /** 501 Not Implemented. */
    public static final Status NOT_IMPLEMENTED = known(501, "Not Implemented");

    /** 502 Bad Gateway. */
    public static final Status BAD_GATEWAY = known(502, "Bad Gateway");

    /** 503 Service Unavailable. */
    public static final Status SERVICE_UNAVAILABLE = known(503, "Service Unavailable");

    /** 504 Gateway Timeout. */
    public static final Status GATEWAY_TIMEOUT = known(504, "Gateway Timeout");

    /** The families of status codes, by their first digit. */
    public enum Family {
        /** 1xx. */
        INFORMATIONAL,
        /** 2xx. */
        SUCCESSFUL,
        /** 3xx. */
        REDIRECTION,
        /** 4xx. */
        CLIENT_ERROR,
        /** 5xx. */
        SERVER_ERROR,
        /** Any other code. */
        UNKNOWN;

        static Family of(final int code) {
            final int digit = code / 100;
            return digit >= 1 && digit <= 5 ? values()[digit - 1] : UNKNOWN;
        }
    }

    private final int code;
    private final String reasonPhrase;
    private final Family family;

    private Status(final int code, final String reasonPhrase) {
        this.code = code;
        this.reasonPhrase = reasonPhrase;
        this.family = Family.of(code);
    }

    private static Status known(final int code, final String reasonPhrase) {
        final Status status = new Status(code, reasonPhrase);
        KNOWN.put(code, status);
        return status;
    }

    /**
     * Returns the status of a code: the known one, or a new one with the reason "Unknown".
     *
     * @param code the code
     * @return the status
     */
    public static Status valueOf(final int code) {
        return valueOf(code, "Unknown");
    }

    /**
     * Returns the status of a code with the given reason: the known one if the reason is {@code null} or its own,
     * else a new one.
     *
     * @param code the code
     * @param reasonPhrase the reason phrase, or {@code null} for the known one's
     * @return the status
     */
    public static Status valueOf(final int code, final String reasonPhrase) {
        final Status status = KNOWN.get(code);
        return status != null && (reasonPhrase == null || reasonPhrase.equalsIgnoreCase(status.reasonPhrase))
                ? status : new Status(code, reasonPhrase);
    }

    /**
     * Returns the code.
     *
     * @return the code
     */
    public int getCode() {
        return code;
    }

    /**
     * Returns the reason phrase.
     *
     * @return the reason phrase
     */
    public String getReasonPhrase() {
        return reasonPhrase;
    }

    /**
     * Returns the family of the code.
     *
     * @return the family
     */
    public Family getFamily() {
        return family;
    }

    /**
     * Tells whether the code is 1xx.
     *
     * @return {@code true} if it is
     */
    public boolean isInformational() {
        return family == Family.INFORMATIONAL;
    }

    /**
     * Tells whether the code is 2xx.
     *
     * @return {@code true} if it is
     */
    public boolean isSuccessful() {
        return family == Family.SUCCESSFUL;
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof Status && ((Status) o).code == code;
    }

    @Override
    public int hashCode() {
        return code;
    }

    @Override
    public String toString() {
        return "[Status: " + code + " " + reasonPhrase + "]";
    }
}
