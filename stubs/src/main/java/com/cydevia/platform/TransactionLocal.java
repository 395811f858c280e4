// Stand-in for the host's variable with one value per transaction (per thread outside a transaction); a transaction's value is dropped when it ends.
package com.cydevia.platform;

import com.cydevia.platform.core.PlatformContext;

import java.util.Map;
import java.util.WeakHashMap;

import javax.transaction.Transaction;

public class TransactionLocal<T> {

    private final Map<Transaction, T> values = new WeakHashMap<>();
    private final ThreadLocal<T> outside = new ThreadLocal<>();

    /** The value a transaction starts with; null unless overridden. */
    protected T initialValue() {
        return null;
    }

    private Transaction currentTransaction() {
        ITransactionService txService = PlatformContext.getPlatform().lookupService(ITransactionService.class);
        return txService.txExists() ? txService.getTransaction() : null;
    }

    /** Whether the current transaction (or thread) holds a value. */
    public boolean holds() {
        Transaction tx = currentTransaction();
        if (tx == null) {
            return outside.get() != null;
        }
        synchronized (values) {
            return values.containsKey(tx);
        }
    }

    public T get() {
        Transaction tx = currentTransaction();
        if (tx == null) {
            if (outside.get() == null) {
                outside.set(initialValue());
            }
            return outside.get();
        }
        synchronized (values) {
            if (!values.containsKey(tx)) {
                values.put(tx, initialValue());
            }
            return values.get(tx);
        }
    }

    public void set(T value) {
        Transaction tx = currentTransaction();
        if (tx == null) {
            outside.set(value);
            return;
        }
        synchronized (values) {
            values.put(tx, value);
        }
    }
}
