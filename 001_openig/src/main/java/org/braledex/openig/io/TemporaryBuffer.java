package org.braledex.openig.io;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

import org.braledex.http.io.Buffer;

/**
 * A buffer holding its bytes in memory up to a limit, then in a temporary file up to another limit. Closing it
 * deletes the file.
 */
final class TemporaryBuffer implements Buffer {

    private final File directory;
    private final int memoryLimit;
    private final long fileLimit;
    private byte[] memory = new byte[0];
    private int length;
    private File file;
    private RandomAccessFile raf;

    TemporaryBuffer(final File directory, final int memoryLimit, final long fileLimit) {
        this.directory = directory;
        this.memoryLimit = memoryLimit;
        this.fileLimit = fileLimit;
    }

    @Override
    public synchronized void append(final byte[] bytes, final int offset, final int len) throws IOException {
        if ((long) length + len > fileLimit) {
            throw new IOException("The temporary storage limit of " + fileLimit + " bytes is exceeded");
        }
        if (raf == null && length + len > memoryLimit) {
            file = File.createTempFile("buffer", ".tmp", directory);
            file.deleteOnExit();
            raf = new RandomAccessFile(file, "rw");
            raf.write(memory, 0, length);
            memory = null;
        }
        if (raf != null) {
            raf.seek(length);
            raf.write(bytes, offset, len);
        } else {
            if (length + len > memory.length) {
                memory = Arrays.copyOf(memory, Math.min(memoryLimit, Math.max(length + len, memory.length * 2)));
            }
            System.arraycopy(bytes, offset, memory, length, len);
        }
        length += len;
    }

    @Override
    public synchronized int read(final int position, final byte[] bytes, final int offset, final int len)
            throws IOException {
        if (position >= length) {
            return -1;
        }
        final int count = Math.min(len, length - position);
        if (raf != null) {
            raf.seek(position);
            raf.readFully(bytes, offset, count);
        } else {
            System.arraycopy(memory, position, bytes, offset, count);
        }
        return count;
    }

    @Override
    public synchronized int length() {
        return length;
    }

    @Override
    public synchronized void close() throws IOException {
        memory = new byte[0];
        length = 0;
        if (raf != null) {
            raf.close();
            raf = null;
            if (!file.delete()) {
                file.deleteOnExit();
            }
        }
    }
}
