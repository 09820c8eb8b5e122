// Stand-in for the outside HTTP library: a growable store of bytes.
package org.braledex.http.io;

import java.io.Closeable;
import java.io.IOException;

/** A growable store of bytes, such as the temporary storage of entities. */
public interface Buffer extends Closeable {

    /**
     * Appends bytes.
     *
     * @param bytes the bytes
     * @param offset the offset of the first byte
     * @param length the number of bytes
     * @throws IOException if the bytes cannot be stored
     */
    void append(byte[] bytes, int offset, int length) throws IOException;

    /**
     * Reads bytes.
     *
     * @param position the position of the first byte to read
     * @param bytes where to put the bytes
     * @param offset the offset in {@code bytes}
     * @param length the most bytes to read
     * @return the number of bytes read, -1 past the end
     * @throws IOException if the bytes cannot be read
     */
    int read(int position, byte[] bytes, int offset, int length) throws IOException;

    /**
     * Returns the number of bytes stored.
     *
     * @return the length
     * @throws IOException if it cannot be told
     */
    int length() throws IOException;
}
