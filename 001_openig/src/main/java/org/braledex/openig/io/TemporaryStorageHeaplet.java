package org.braledex.openig.io;

import java.io.File;

import org.braledex.http.io.Buffer;
import org.braledex.json.JsonValue;
import org.braledex.json.JsonValueFunctions;
import org.braledex.openig.heap.GenericHeaplet;
import org.braledex.openig.heap.HeapException;
import org.braledex.openig.model.type.service.NoTypeInfo;
import org.braledex.util.Factory;

/**
 * Creates the temporary storage of entities (heap object {@code TemporaryStorage}): a {@link Factory} of
 * {@link Buffer}s that keep up to {@code memoryLimit} bytes in memory (default 64 KiB), then up to
 * {@code fileLimit} bytes (default 1 GiB) in a temporary file of {@code directory} (default the JVM temporary
 * directory).
 */
@NoTypeInfo
public class TemporaryStorageHeaplet extends GenericHeaplet {

    private static final int DEFAULT_MEMORY_LIMIT = 64 * 1024;
    private static final long DEFAULT_FILE_LIMIT = 1024L * 1024 * 1024;

    @Override
    public Object create() throws HeapException {
        final JsonValue evaluated = config.as(evaluatedWithHeapProperties());
        final File directory = evaluated.get("directory")
                                        .defaultTo(System.getProperty("java.io.tmpdir"))
                                        .as(JsonValueFunctions.file());
        final int memoryLimit = evaluated.get("memoryLimit").defaultTo(DEFAULT_MEMORY_LIMIT).asInteger();
        final long fileLimit = evaluated.get("fileLimit").defaultTo(DEFAULT_FILE_LIMIT).asLong();
        return (Factory<Buffer>) () -> new TemporaryBuffer(directory, memoryLimit, fileLimit);
    }
}
