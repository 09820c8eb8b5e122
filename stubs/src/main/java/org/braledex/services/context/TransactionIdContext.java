// Stand-in for the outside services library: a context carrying a transaction identifier.
package org.braledex.services.context;

import org.braledex.services.TransactionId;
import org.braledex.util.Reject;

/** A context carrying the identifier of the current transaction. */
public final class TransactionIdContext extends AbstractContext {

    private final TransactionId transactionId;

    /**
     * Creates a transaction identifier context.
     *
     * @param parent the parent context
     * @param transactionId the transaction identifier
     */
    public TransactionIdContext(final Context parent, final TransactionId transactionId) {
        super(parent, "transactionId");
        this.transactionId = Reject.checkNotNull(transactionId);
    }

    /**
     * Returns the transaction identifier.
     *
     * @return the transaction identifier
     */
    public TransactionId getTransactionId() {
        return transactionId;
    }
}
