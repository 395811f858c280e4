// Stand-in for the host platform's transaction service: one JTA-like transaction per thread (nested begin/end are counted); its synchronizations hear of the outcome.
package com.cydevia.platform.internal;

import com.cydevia.platform.ITransactionService;

import java.util.ArrayList;
import java.util.List;

import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.Transaction;
import javax.transaction.xa.XAResource;

public class TransactionService implements ITransactionService {

    private final ThreadLocal<Tx> current = new ThreadLocal<>();

    @Override
    public void beginTx() {
        Tx tx = current.get();
        if (tx == null) {
            current.set(new Tx());
        } else {
            tx.depth++;
        }
    }

    @Override
    public void endTx(boolean rollback) {
        Tx tx = current.get();
        if (tx == null) {
            throw new IllegalStateException("No transaction to end");
        }
        if (rollback) {
            tx.rollbackOnly = true;
        }
        if (tx.depth > 0) {
            tx.depth--;
            return;
        }
        current.remove();
        tx.finish();
    }

    @Override
    public boolean txExists() {
        return current.get() != null;
    }

    @Override
    public Transaction getTransaction() {
        Tx tx = current.get();
        if (tx == null) {
            throw new IllegalStateException("No transaction in this thread");
        }
        return tx;
    }

    private static final class Tx implements Transaction {
        private final List<Synchronization> syncs = new ArrayList<>();
        private int depth;
        private boolean rollbackOnly;
        private int status = Status.STATUS_ACTIVE;

        void finish() {
            if (!rollbackOnly) {
                // before the commit: synchronizations registered meanwhile are called as well
                for (int i = 0; i < syncs.size() && !rollbackOnly; i++) {
                    if (syncs.get(i) instanceof com.cydevia.platform.ExtendedSynchronization) {
                        ((com.cydevia.platform.ExtendedSynchronization) syncs.get(i)).beforeCommit();
                    }
                }
            }
            if (!rollbackOnly) {
                for (Synchronization s : new ArrayList<>(syncs)) {
                    s.beforeCompletion();
                }
            }
            status = rollbackOnly ? Status.STATUS_ROLLEDBACK : Status.STATUS_COMMITTED;
            for (Synchronization s : new ArrayList<>(syncs)) {
                s.afterCompletion(status);
            }
        }

        @Override
        public void commit() {
            // JTA's commit() completes the transaction; this stub throws, and only endTx ends it.
            throw new IllegalStateException("Use ITransactionService.endTx");
        }

        @Override
        public boolean delistResource(XAResource xaRes, int flag) {
            return false;
        }

        @Override
        public boolean enlistResource(XAResource xaRes) {
            // JTA enlists the resource and answers true; this stub never enlists one.
            return false;
        }

        @Override
        public int getStatus() {
            return rollbackOnly ? Status.STATUS_MARKED_ROLLBACK : status;
        }

        @Override
        public void registerSynchronization(Synchronization sync) throws RollbackException {
            if (rollbackOnly) {
                throw new RollbackException("Transaction is marked for rollback");
            }
            syncs.add(sync);
        }

        @Override
        public void rollback() {
            // JTA's rollback() rolls back; this stub throws, as commit() does.
            throw new IllegalStateException("Use ITransactionService.endTx");
        }

        @Override
        public void setRollbackOnly() {
            rollbackOnly = true;
        }
    }
}
