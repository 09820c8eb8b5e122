// Stand-in for the outside services library: the identifier of a transaction.
package org.braledex.services;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.braledex.util.Reject;

/** The identifier of a transaction, sent along to the services it calls. */
public final class TransactionId {

    private final String value;
    private final AtomicInteger subTransactions = new AtomicInteger();

    /** Creates a new random transaction identifier. */
    public TransactionId() {
        this(UUID.randomUUID().toString());
    }

    /**
     * Creates a transaction identifier with the given value.
     *
     * @param value the value
     */
    public TransactionId(final String value) {
        this.value = Reject.checkNotBlank(value);
    }

    /**
     * Returns the value of this identifier.
     *
     * @return the value
     */
    public String getValue() {
        return value;
    }

    /**
     * Creates the identifier of the next sub-transaction of this one: {@code <value>/<n>}, n counting from 0.
     *
     * @return the sub-transaction identifier
     */
    public TransactionId createSubTransactionId() {
        return new TransactionId(value + "/" + subTransactions.getAndIncrement());
    }

    @Override
    public String toString() {
        return value;
    }
}
