// Stand-in for the outside HTTP library: the body of a message.
package org.braledex.http.protocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.braledex.http.header.ContentLengthHeader;
import org.braledex.http.header.ContentTypeHeader;
import org.braledex.http.util.Json;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.PromiseImpl;
import org.braledex.util.promise.Promises;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;

/**
 * The body of a message. Its content is either bytes held in memory or a stream of bytes not read yet (as it
 * comes from the network); the first read of a stream keeps its bytes, so the entity can be read again. The
 * setters keep the Content-Length header in step and give a Content-Type if the message has none.
 */
public final class Entity {

    private static final byte[] EMPTY = new byte[0];

    private final Message<?> message;
    private byte[] bytes = EMPTY;
    private Flowable<ByteBuffer> stream;
    private Promise<byte[], IOException> buffering;

    Entity(final Message<?> message) {
        this.message = message;
    }

    void set(final Object content) {
        if (content == null) {
            setEmpty();
        } else if (content instanceof byte[]) {
            setBytes((byte[]) content);
        } else if (content instanceof CharSequence) {
            setString(content.toString());
        } else if (content instanceof Form) {
            setForm((Form) content);
        } else if (content instanceof Flowable) {
            @SuppressWarnings("unchecked")
            final Flowable<ByteBuffer> flowable = (Flowable<ByteBuffer>) content;
            setContent(flowable);
        } else if (content instanceof InputStream) {
            try (InputStream in = (InputStream) content) {
                setBytes(in.readAllBytes());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        } else {
            setJson(content);
        }
    }

    /** Empties the entity and removes the Content-Length header. */
    public void setEmpty() {
        replace(EMPTY, null);
        message.getHeaders().remove(ContentLengthHeader.NAME);
    }

    /**
     * Sets the content to the bytes.
     *
     * @param content the bytes
     */
    public void setBytes(final byte[] content) {
        replace(content, null);
        message.getHeaders().put(new ContentLengthHeader(content.length));
    }

    /**
     * Sets the content to the string, encoded with the charset of the Content-Type (UTF-8 if none); the
     * Content-Type stays as it is (callers set the one they want, before or after).
     *
     * @param content the string
     */
    public void setString(final String content) {
        setBytes(content.getBytes(charset()));
    }

    /**
     * Sets the content to the JSON form of the value. A message without Content-Type gets
     * {@code application/json; charset=UTF-8}.
     *
     * @param value a {@code JsonValue}, or plain Java values (maps, lists, strings, numbers, booleans)
     */
    public void setJson(final Object value) {
        setDefaultContentType("application/json; charset=UTF-8");
        try {
            setBytes(Json.writeJson(value));
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot write the value as JSON", e);
        }
    }

    /**
     * Sets the content to the form, URL-encoded. A message without Content-Type gets
     * {@code application/x-www-form-urlencoded}.
     *
     * @param form the form
     */
    public void setForm(final Form form) {
        setDefaultContentType("application/x-www-form-urlencoded");
        setBytes(form.toFormString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Sets the content to a stream of bytes, read when the entity is first read; the headers stay as they are.
     *
     * @param content the stream of bytes
     */
    public void setContent(final Flowable<ByteBuffer> content) {
        replace(null, content);
    }

    /**
     * Takes the content of another entity, sharing its bytes or its stream.
     *
     * @param entity the entity to copy
     */
    void copy(final Entity entity) {
        synchronized (entity) {
            replace(entity.bytes, entity.stream);
        }
    }

    private synchronized void replace(final byte[] content, final Flowable<ByteBuffer> contentStream) {
        bytes = content == null ? EMPTY : content;
        stream = contentStream;
        buffering = null;
    }

    private void setDefaultContentType(final String contentType) {
        if (!message.getHeaders().containsKey(ContentTypeHeader.NAME)) {
            message.getHeaders().put(ContentTypeHeader.NAME, contentType);
        }
    }

    private Charset charset() {
        final Charset charset = ContentTypeHeader.valueOf(message).getCharset();
        return charset != null ? charset : StandardCharsets.UTF_8;
    }

    /**
     * Reads the content as bytes; a stream is read to its end once and its bytes kept.
     *
     * @return the promise of the bytes
     */
    public synchronized Promise<byte[], IOException> getBytesAsync() {
        if (stream == null) {
            return Promises.newResultPromise(bytes);
        }
        if (buffering != null) {
            return buffering;
        }
        final Flowable<ByteBuffer> source = stream;
        final PromiseImpl<byte[], IOException> promise = PromiseImpl.create();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        buffering = promise;
        source.subscribe(buffer -> {
            final ByteBuffer chunk = buffer.duplicate();
            final byte[] array = new byte[chunk.remaining()];
            chunk.get(array);
            out.write(array);
        }, error -> {
            buffered(source, EMPTY);
            promise.handleException(error instanceof IOException
                    ? (IOException) error : new IOException("Failed to read the entity", error));
        }, () -> promise.handleResult(buffered(source, out.toByteArray())));
        return promise;
    }

    private synchronized byte[] buffered(final Flowable<ByteBuffer> source, final byte[] content) {
        if (stream == source) {
            bytes = content;
            stream = null;
            buffering = null;
        }
        return content;
    }

    /**
     * Reads the content as a string, decoded with the charset of the Content-Type (UTF-8 if none).
     *
     * @return the promise of the string
     */
    public Promise<String, IOException> getStringAsync() {
        return getBytesAsync().then(content -> new String(content, charset()));
    }

    /**
     * Reads the content as JSON.
     *
     * @return the promise of plain Java values (maps, lists...), null for an empty entity
     */
    public Promise<Object, IOException> getJsonAsync() {
        return getBytesAsync().then(Json::readJson);
    }

    /**
     * Reads the content as a URL-encoded form.
     *
     * @return the promise of the form
     */
    public Promise<Form, IOException> getFormAsync() {
        return getStringAsync().then(content -> new Form().fromFormString(content));
    }

    /**
     * Returns the raw content. Bytes in memory can be read by any number of subscribers; a stream not read yet
     * is handed on as it is, and can be read once.
     *
     * @return the bytes of the content
     */
    public synchronized Flowable<ByteBuffer> getRawContentFlowable() {
        if (stream != null) {
            return buffering == null ? stream : bytesAsFlowable().map(ByteBuffer::wrap);
        }
        final byte[] content = bytes;
        return content.length == 0 ? Flowable.empty() : Flowable.fromCallable(() -> ByteBuffer.wrap(content));
    }

    /**
     * Reads the content decoded into characters with the charset; the entity can still be read afterwards.
     *
     * @param charset the charset, or {@code null} for the charset of the Content-Type (UTF-8 if none)
     * @return the characters of the content
     */
    public Flowable<CharBuffer> decodedContentAsFlowable(final Charset charset) {
        final Charset decoder = charset != null ? charset : charset();
        return bytesAsFlowable().map(content -> decoder.decode(ByteBuffer.wrap(content)));
    }

    private Flowable<byte[]> bytesAsFlowable() {
        return Single.<byte[]>create(emitter -> getBytesAsync()
                        .thenOnResult(emitter::onSuccess)
                        .thenOnException(emitter::onError)
                        .thenOnRuntimeException(emitter::onError))
                .filter(content -> content.length > 0)
                .toFlowable();
    }

    /**
     * Tells whether the content is known to be empty.
     *
     * @return {@code true} if it holds no bytes and no stream
     */
    public synchronized boolean isRawContentEmpty() {
        return stream == null && bytes.length == 0;
    }

    /** Drops the content. */
    public void close() {
        replace(null, null);
    }
}
