/*
 * Supplies a fixed list of named heap declarations: temporary storage, the capture, timer and
 * base-URI decorators, client and reverse-proxy handlers, an outbound transaction-id filter, a
 * scheduled executor and a no-proxy option. Only one entry, "BraleDexClientHandler", is composite.
 * It is a chain whose inline configuration refers by name to two sibling entries in the same list.
 */
package org.braledex.openig.heap;

import static org.braledex.json.JsonValue.array;
import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;

import java.util.stream.Stream;

import org.braledex.openig.decoration.baseuri.BaseUriDecorator;
import org.braledex.openig.decoration.capture.CaptureDecorator;
import org.braledex.openig.decoration.timer.TimerDecorator;
import org.braledex.openig.filter.ChainHandlerHeaplet;
import org.braledex.openig.filter.TransactionIdOutboundFilter;
import org.braledex.openig.handler.ClientHandlerHeaplet;
import org.braledex.openig.handler.ReverseProxyHandlerHeaplet;
import org.braledex.openig.io.TemporaryStorageHeaplet;
import org.braledex.openig.proxy.NoProxyOptions;
import org.braledex.openig.thread.ScheduledExecutorServiceHeaplet;

/**
 * Provides the declarations that are useful by default when none is defined in the configuration.
 */
public class CoreDefaultDeclarationProvider implements DefaultDeclarationProvider {
    /**
     * Each call builds a new stream with new heaplet instances, so callers may call again to get
     * another stream.
     */
    @Override
    public Stream<Declaration> defaultDeclarations() {
        // The two-argument Declaration constructor gives an empty JSON object as configuration and
        // no decorations. The chain entry alone passes explicit configuration, {"filters":
        // ["TransactionIdOutboundFilter"], "handler": "ClientHandler"}. Renaming either referenced
        // declaration would leave the chain pointing at a name that no longer exists here.
        return Stream.of(new Declaration("TemporaryStorage", new TemporaryStorageHeaplet()),
                         new Declaration("capture", new CaptureDecorator.Heaplet()),
                         new Declaration("timer", new TimerDecorator.Heaplet()),
                         new Declaration("baseURI", new BaseUriDecorator.Heaplet()),
                         new Declaration("ClientHandler", new ClientHandlerHeaplet()),
                         new Declaration("ReverseProxyHandler", new ReverseProxyHandlerHeaplet()),
                         new Declaration("TransactionIdOutboundFilter", new TransactionIdOutboundFilter.Heaplet()),
                         new Declaration("BraleDexClientHandler", new ChainHandlerHeaplet(),
                                         json(object(field("filters", array("TransactionIdOutboundFilter")),
                                                     field("handler", "ClientHandler")))),
                         new Declaration("ScheduledExecutorService", new ScheduledExecutorServiceHeaplet()),
                         new Declaration("ProxyOptions", new NoProxyOptions.Heaplet()));
    }
}
