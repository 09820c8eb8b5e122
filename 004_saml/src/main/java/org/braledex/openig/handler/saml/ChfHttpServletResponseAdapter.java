/*
 * Lets servlet-style code write a reply into a CHF Response. Status and header calls go straight
 * to the wrapped Response. Body bytes from getOutputStream or getWriter collect in an in-memory
 * buffer. The buffer reaches the Response entity only when updateResponseEntity is called, so all
 * writing and flushing must be done first. Cookies, character encoding, content length, locale and
 * write listeners log a warning and throw UnsupportedOperationException. The URL-encoding methods
 * return their argument unchanged.
 */
package org.braledex.openig.handler.saml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import org.braledex.http.header.GenericHeader;
import org.braledex.http.protocol.Header;
import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Status;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adapts a CHF response into a JAVA capable of filling the Http Response.
 *
 * This Adapter supports only a part of the HttpServletResponse, just to be able to reply SAML requests/responses.
 * important: some of these methods are intentionally deprecated.
 */
public class ChfHttpServletResponseAdapter implements HttpServletResponse {

    private static final Logger logger = LoggerFactory.getLogger(ChfHttpServletResponseAdapter.class);
    /**
     * Single sink for body bytes from both the stream and the writer. The 1024 is only an initial
     * capacity; the buffer grows as needed.
     */
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024);
    private final WrappedOutputStream outBuffer = new WrappedOutputStream();
    /**
     * PrintWriter(OutputStream) buffers internally and encodes with the platform default charset,
     * with no auto-flush. Text from getWriter therefore reaches the byte buffer only after
     * flushBuffer or a flush on the writer.
     */
    private final PrintWriter outWriter = new PrintWriter(outBuffer);
    private final Response response;

    /**
     * Status and header changes are applied to this instance at once; only the body waits for
     * updateResponseEntity.
     */
    ChfHttpServletResponseAdapter(final Response defaultResponse) {
        this.response = defaultResponse;
    }

    /**
     * Update the Response entity with the buffer content.
     *
     * This is intended to be called after all output has been done on this response so the CHF response can be used.
     */
    void updateResponseEntity() {
        // If nothing was written, any entity the response already had is kept rather than replaced
        // with an empty one.
        if (buffer.size() > 0) {
            response.setEntity(buffer.toByteArray());
        }
    }

    /**
     * Returns the embedded response to this response if any.
     *
     * Undefined results in case a Wrapper response is used.
     *
     * @return The internal CHF response.
     */
    Response embeddedResponse() {
        // The returned instance already carries every status and header change, but its body only
        // after updateResponseEntity has run.
        return response;
    }

    @Override
    public void addCookie(Cookie cookie) {
        logger.warn("Unsupported call: void addCookie()");
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean containsHeader(String name) {
        // Thanks to HeaderMap this is be case insensitive - according to HTTPServletResponse specification this is expected.
        return response.getHeaders().containsKey(name);
    }

    @Override
    public String encodeURL(String url) {
        // No session identifier is added to the URL.
        return url;
    }

    @Override
    public String encodeRedirectURL(String url) {
        return url;
    }

    @Override
    @Deprecated(since = "Java Servlet 2.1")
    public String encodeUrl(String url) {
        return url;
    }

    @Override
    @Deprecated(since = "Java Servlet 2.1")
    public String encodeRedirectUrl(String url) {
        return url;
    }

    @Override
    public void sendError(int sc, String msg) {
        // Only the status and its reason change; no error body is produced and the buffer keeps
        // its contents.
        setStatus0(sc, msg);
    }

    @Override
    public void sendError(int sc) {
        setStatus(sc);
    }

    @Override
    public void sendRedirect(String location) {
        // Sets status 302 and replaces any earlier Location value.
        setStatus(Status.FOUND.getCode());
        setHeader("Location", location);
    }

    @Override
    public void setDateHeader(String name, long date) {
        // Formats as an RFC 1123 date in UTC. For example, date 0 becomes "Thu, 1 Jan 1970
        // 00:00:00 GMT".
        setHeader(name, DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(date).atZone(ZoneOffset.UTC)));
    }

    @Override
    public void addDateHeader(String name, long date) {
        addHeader(name, DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(date).atZone(ZoneOffset.UTC)));
    }

    @Override
    public void setHeader(String name, String value) {
        // put replaces every existing value for the name, while addHeader below appends another
        // one.
        response.getHeaders().put(name, value);
    }

    @Override
    public void addHeader(String name, String value) {
        response.getHeaders().add(name, value);
    }

    @Override
    public void setIntHeader(String name, int value) {
        setHeader(name, String.valueOf(value));
    }

    @Override
    public void addIntHeader(String name, int value) {
        addHeader(name, String.valueOf(value));
    }

    @Override
    public void setStatus(int sc) {
        setStatus0(sc, null);
    }

    @Override
    @Deprecated(since = "Java Servlet 2.1")
    public void setStatus(int status, String reason) {
        setStatus0(status, reason);
    }

    private void setStatus0(int status, String reason) {
        // Both setStatus overloads and both sendError overloads end here; the reason is null when
        // the caller gave none.
        response.setStatus(Status.valueOf(status, reason));
    }

    @Override
    public int getStatus() {
        return response.getStatus().getCode();
    }

    @Override
    public String getHeader(String name) {
        // Thanks to HeaderMap this is be case insensitive - according to HTTPServletResponse specification this is expected.
        return response.getHeaders().getFirst(name);
    }

    @Override
    public Collection<String> getHeaders(String name) {
        // Thanks to HeaderMap this is be case insensitive - according to HTTPServletResponse specification this is expected.
        Header header = response.getHeaders().get(name);
        if (header == null) {
            // Absent headers give an empty list, never null.
            return Collections.emptyList();
        }
        return header.getValues();
    }

    @Override
    public Collection<String> getHeaderNames() {
        return response.getHeaders().keySet();
    }

    @Override
    public String getCharacterEncoding() {
        logger.warn("Unsupported call: String getCharacterEncoding()");
        throw new UnsupportedOperationException();
    }

    @Override
    public String getContentType() {
        // Read from the header map, so setContentType and setHeader("Content-Type", ...) act on
        // the same value.
        return getHeader("Content-Type");
    }

    @Override
    public ServletOutputStream getOutputStream() {
        // Both the stream and the writer may be used on one response. Writer output lands in the
        // buffer only when flushed, so interleaved writes can arrive out of order.
        return outBuffer;
    }

    @Override
    public PrintWriter getWriter() {
        return outWriter;
    }

    @Override
    public void setCharacterEncoding(String charset) {
        logger.warn("Unsupported call: void setCharacterEncoding(charset)");
        throw new UnsupportedOperationException();
    }

    @Override
    public void setContentLength(int len) {
        logger.warn("Unsupported call: void setContentLength(len)");
        throw new UnsupportedOperationException();
    }

    @Override
    public void setContentLengthLong(long len) {
        logger.warn("Unsupported call: void setContentLength(len)");
        throw new UnsupportedOperationException();
    }

    @Override
    public void setContentType(String type) {
        setHeader("Content-Type", type);
    }

    /**
     * The size hint is ignored because the backing buffer grows without limit.
     */
    @Override
    public void setBufferSize(int size) {
        // Nothing to do
    }

    @Override
    public int getBufferSize() {
        // Returns the number of bytes written so far, not a capacity.
        return buffer.size();
    }

    @Override
    public void flushBuffer() throws IOException {
        outWriter.flush();
    }

    @Override
    public void resetBuffer() {
        // Clears only the bytes already in the buffer; characters still pending inside the writer
        // are not discarded.
        buffer.reset();
    }

    @Override
    public boolean isCommitted() {
        // Nothing is ever sent from here, so the response always reports itself as uncommitted and
        // reset stays allowed.
        return false;
    }

    @Override
    public void reset() {
        // Restores status 200 and empties the body buffer but keeps every header.
        setStatus(Status.OK.getCode());
        resetBuffer();
    }

    @Override
    public void setLocale(Locale loc) {
        logger.warn("Unsupported call: void setLocale(loc)");
        throw new UnsupportedOperationException();
    }

    @Override
    public Locale getLocale() {
        logger.warn("Unsupported call: Locale getLocale()");
        throw new UnsupportedOperationException();
    }

    private class WrappedOutputStream extends ServletOutputStream {

        @Override
        public void write(int b) {
            // Each byte goes to the enclosing adapter's shared buffer.
            buffer.write(b);
        }

        @Override
        public void flush() throws IOException {
            buffer.flush();
        }

        @Override
        public void close() throws IOException {
            // ByteArrayOutputStream.close has no effect, so the buffer can still be written and
            // read afterwards.
            flush();
            buffer.close();
        }

        @Override
        public boolean isReady() {
            // Writes go to memory and never block, so the stream is always ready.
            return true;
        }

        @Override
        public void setWriteListener(WriteListener writeListener) {
            logger.warn("Unsupported call: void setWriteListener(writeListener)");
            throw new UnsupportedOperationException();
        }
    }
}
