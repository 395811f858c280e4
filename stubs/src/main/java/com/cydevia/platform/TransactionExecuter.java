// Stand-in for the host's helper that runs work in a transaction: the thread's own one, or a new one committed afterwards (rolled back where the work fails).
package com.cydevia.platform;

import com.cydevia.core.util.RunnableWEx;
import com.cydevia.platform.core.PlatformContext;

public final class TransactionExecuter {

    private TransactionExecuter() {
    }

    /** Runs the work and returns its result; its exception is rethrown after the rollback. */
    public static <T> T execute(RunnableWEx<T> work) {
        ITransactionService txService = PlatformContext.getPlatform().lookupService(ITransactionService.class);
        if (txService.txExists()) {
            return work.runWRet();
        }
        txService.beginTx();
        boolean failed = true;
        try {
            T result = work.runWRet();
            failed = false;
            return result;
        } finally {
            txService.endTx(failed);
        }
    }

    /** As execute: joins the thread's transaction when there is one, so it is safe to call inside one. */
    public static <T> T executeSafely(RunnableWEx<T> work) {
        return execute(work);
    }
}
