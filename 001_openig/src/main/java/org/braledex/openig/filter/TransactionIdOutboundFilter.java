package org.braledex.openig.filter;

import static org.braledex.http.vertx.server.ChfApplicationWebHandler.TRANSACTION_ID_HEADER;

import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.openig.heap.GenericHeaplet;
import org.braledex.openig.heap.HeapException;
import org.braledex.openig.model.type.service.NoTypeInfo;
import org.braledex.services.context.Context;
import org.braledex.services.context.TransactionIdContext;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/**
 * Sends a sub-transaction identifier of the current transaction along with outgoing requests, in the header
 * that the receiving gateway reads its transaction identifier from (heap object
 * {@code TransactionIdOutboundFilter}). Requests outside a transaction go on unchanged.
 */
public class TransactionIdOutboundFilter implements Filter {

    @Override
    public Promise<Response, NeverThrowsException> filter(final Context context, final Request request,
                                                          final Handler next) {
        context.as(TransactionIdContext.class).ifPresent(transaction -> request.getHeaders().put(
                TRANSACTION_ID_HEADER, transaction.getTransactionId().createSubTransactionId().getValue()));
        return next.handle(context, request);
    }

    /** Creates a {@link TransactionIdOutboundFilter}. */
    @NoTypeInfo
    public static class Heaplet extends GenericHeaplet {

        @Override
        public Object create() throws HeapException {
            return new TransactionIdOutboundFilter();
        }
    }
}
