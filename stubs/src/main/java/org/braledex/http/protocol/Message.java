// Stand-in for the outside HTTP library: what requests and responses share.
package org.braledex.http.protocol;

import java.io.Closeable;
import java.util.function.Consumer;

/**
 * What requests and responses share: a protocol version, headers and an entity.
 *
 * @param <T> the type of the message, returned by the chained setters
 */
public abstract class Message<T extends Message<T>> implements Closeable {

    private String version = "HTTP/1.1";
    private final Headers headers = new Headers();
    private final Entity entity = new Entity(this);

    /**
     * Returns this message, typed.
     *
     * @return this
     */
    @SuppressWarnings("unchecked")
    private T thisMessage() {
        return (T) this;
    }

    /**
     * Returns the protocol version.
     *
     * @return the version, such as {@code "HTTP/1.1"}
     */
    public String getVersion() {
        return version;
    }

    /**
     * Sets the protocol version.
     *
     * @param version the version, such as {@code "HTTP/1.1"}
     * @return this message
     */
    public T setVersion(final String version) {
        this.version = version;
        return thisMessage();
    }

    /**
     * Returns the headers.
     *
     * @return the live headers
     */
    public Headers getHeaders() {
        return headers;
    }

    /**
     * Changes the headers.
     *
     * @param modifier what changes them
     * @return this message
     */
    public T modifyHeaders(final Consumer<Headers> modifier) {
        modifier.accept(headers);
        return thisMessage();
    }

    /**
     * Adds the values of the headers to the headers of their names.
     *
     * @param headers the headers
     * @return this message
     */
    public T addHeaders(final Header... headers) {
        for (final Header header : headers) {
            this.headers.add(header);
        }
        return thisMessage();
    }

    /**
     * Sets the headers, each replacing the one of its name.
     *
     * @param headers the headers
     * @return this message
     */
    public T putHeaders(final Header... headers) {
        for (final Header header : headers) {
            this.headers.put(header);
        }
        return thisMessage();
    }

    /**
     * Returns the entity.
     *
     * @return the entity, never null
     */
    public Entity getEntity() {
        return entity;
    }

    /**
     * Sets the content of the entity: null (empty), bytes, a string, a form, a JSON value (a
     * {@code JsonValue}, map, list, number or boolean), an input stream or a {@code Flowable<ByteBuffer>}.
     *
     * @param content the content
     * @return this message
     */
    public T setEntity(final Object content) {
        entity.set(content);
        return thisMessage();
    }

    /** Releases the entity. */
    @Override
    public void close() {
        entity.close();
    }
}
