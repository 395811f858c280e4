// Stand-in for the host platform's transaction service: one transaction per thread; synchronizations hear of commit or rollback.
package com.cydevia.platform;

import javax.transaction.Transaction;

public interface ITransactionService {

    void beginTx();

    /** Commits, or rolls back where rollback is true. */
    void endTx(boolean rollback);

    /** Whether this thread is in a transaction. */
    boolean txExists();

    /** The thread's transaction; throws IllegalStateException outside one. */
    Transaction getTransaction();

    /** Ends the thread's transaction, keeping its changes. */
    default void commitTx() {
        endTx(false);
    }

    /** Ends the thread's transaction, dropping its changes. */
    default void rollbackTx() {
        endTx(true);
    }

    /** Marks the thread's transaction to be rolled back when it ends; the cause is what made it fail. */
    default void setRollbackOnly(Exception cause) {
        try {
            getTransaction().setRollbackOnly();
        } catch (javax.transaction.SystemException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether a transaction may be begun here: only where the thread is in none. */
    default boolean canBeginTx() {
        return !txExists();
    }
}
