package org.braledex.openig.handler;


import org.braledex.http.Handler;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.openig.el.Bindings;
import org.braledex.openig.heap.Heap;
import org.braledex.openig.heap.HeapException;
import org.braledex.openig.model.type.service.NoTypeInfo;
import org.braledex.openig.script.AbstractScriptableHeapObject;
import org.braledex.openig.script.Script;
import org.braledex.services.context.Context;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/**
 * Handles an {@link Request} by delegating processing to a script.
 */
public class ScriptableHandler extends AbstractScriptableHeapObject<Response> implements Handler {

    @Override
    public Promise<Response, NeverThrowsException> handle(Context context, Request request) {
        // The handler's promise cannot carry a checked failure, so the script failure is rethrown
        // unchecked.
        return runScriptAsync(Bindings.bindings(context, request), context, Response.class)
                .thenCatch(exception -> {
                    throw new RuntimeException(exception);
                });
    }

    /**
     * Package-private; instances are created through the Heaplet.
     */
    ScriptableHandler(Script compiledScript, Heap heap, String name) {
        super(compiledScript, heap, name);
    }

    /** Creates and initializes a scriptable handler in a heap environment. */
    @NoTypeInfo
    public static class Heaplet extends AbstractScriptableHeapObject.AbstractScriptableHeaplet<Response> {

        @Override
        public ScriptableHandler newInstance(Script script, Heap heap) throws HeapException {
            // The heaplet's own name is passed so the handler is identified by its heap object
            // name.
            return new ScriptableHandler(script, heap, name);
        }
    }
}
