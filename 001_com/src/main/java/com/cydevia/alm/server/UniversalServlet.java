/*
 * Serves UniversalService calls by running the object's own server-side logic inside transactions.
 * initialize runs the object's initialize in a read-only transaction, optionally with rollback.
 * persist runs persist in a write transaction inside the post-commit context. persistAndLoad does
 * the same and then runs loadAfterPersist in a second read-only transaction. Each public entry
 * point first asks getInfo for a label; if there is one, it is pushed on the thread's NDC for the
 * length of the call and popped in finally. The caller's object is changed in place and returned.
 */
package com.cydevia.alm.server;

import com.cydevia.alm.server.api.transaction.TransactionalExecutorImpl;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.CanBePersistedAndLoadedOnServer;
import com.cydevia.alm.shared.CanBePersistedOnServer;
import com.cydevia.alm.shared.HasThreadInfo;
import com.cydevia.alm.shared.UniversalService;
import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;
import com.cydevia.alm.shared.api.transaction.RunnableInReadOnlyTransaction;
import com.cydevia.alm.shared.api.transaction.RunnableInWriteTransaction;
import com.cydevia.alm.shared.api.transaction.TransactionalExecutor;
import com.cydevia.alm.shared.api.transaction.WriteTransaction;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.transaction.internal.InternalWriteTransaction;
import com.cydevia.alm.shared.postcommit.PostCommitActionResultShared;
import com.cydevia.alm.shared.postcommit.PostCommitContextShared;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.ui.server.rpc.RPCServlet;
import com.cydevia.core.util.RunnableWEx;
import com.cydevia.core.util.threads.ThreadNDC;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UniversalServlet extends RPCServlet implements UniversalService {
    /**
     * Marks NDC entries pushed here; for example, info "abc" is pushed as "i:abc".
     */
    private static final String prefix = "i:";

    @Override
    @NotNull
    public <T extends CanBeInitializedOnServer> T initialize(@NotNull final T object) {
        return initializeWithNDCInfo(object, false);
    }
    
    @Override
    public <T extends CanBeInitializedOnServer> T initializeWithRollback(@NotNull final T object) {
        return initializeWithNDCInfo(object, true);
    }

    @NotNull
    private <T extends CanBeInitializedOnServer> T initializeWithNDCInfo(@NotNull final T object, boolean withRollback) {
        String info = getInfo(object);
        if (info != null) {    
            try {
                // The pop in finally removes the label even when the work throws, which keeps the
                // thread's NDC stack balanced.
                ThreadNDC.push(prefix + info);
                return initializeImpl(object, withRollback);
            } finally {
                ThreadNDC.pop();
            }
        } else {
            return initializeImpl(object, withRollback);
        }        
    }
    
    @NotNull
    private <T extends CanBeInitializedOnServer> T initializeImpl(@NotNull final T object, boolean withRollback) {
        RunnableInReadOnlyTransaction<Void> runnable = new RunnableInReadOnlyTransaction<Void>() {
            
            @Override
            @Nullable
            public Void run(@NotNull ReadOnlyTransaction transaction) {
                // The object's initialize takes the internal transaction type, so the transaction
                // handed in here is cast to it.
                object.initialize((InternalReadOnlyTransaction)transaction);
                return null;
            }
        };
        if (withRollback) {
            TransactionalExecutorImpl.executeInReadOnlyTransactionWithRollback(runnable);
        } else {
            TransactionalExecutor.executeInReadOnlyTransaction(runnable);
        }
        return object;
    }

    @Override
    @NotNull
    public <T extends CanBePersistedOnServer> PostCommitActionResultShared<T> persist(@NotNull final T object) {
        String info = getInfo(object);
        if (info != null) {    
            try {
                ThreadNDC.push(prefix + info);
                return persistImpl(object);
            } finally {
                ThreadNDC.pop();
            }
        } else {
            return persistImpl(object);
        }
    }
    
    @NotNull
    private <T extends CanBePersistedOnServer> PostCommitActionResultShared<T> persistImpl(@NotNull final T object) {
        return PostCommitContextShared.getInstance().execute(new RunnableWEx<T>() {
            @Override
            public T runWEx() throws Exception {
                TransactionalExecutor.executeInWriteTransaction(new RunnableInWriteTransaction<Void>() {
                    
                    @Override
                    @Nullable
                    public Void run(@NotNull WriteTransaction transaction) {
                        object.persist((InternalWriteTransaction)transaction);
                        return null;
                    }
                });
                return (T) object;
            }
        });
    }
    
    @Override
    public <T extends CanBePersistedAndLoadedOnServer> PostCommitActionResultShared<T> persistAndLoad(@NotNull final T object) {
        String info = getInfo(object);
        if (info != null) {    
            try {
                ThreadNDC.push(prefix + info);
                return persistAndLoadImpl(object);
            } finally {
                ThreadNDC.pop();
            }
        } else {
            return persistAndLoadImpl(object);
        }
    }
    
    @NotNull
    private <T extends CanBePersistedAndLoadedOnServer> PostCommitActionResultShared<T> persistAndLoadImpl(@NotNull final T object) {
        PostCommitActionResultShared<T> result = persistImpl(object);
        TransactionalExecutor.executeInReadOnlyTransaction(new RunnableInReadOnlyTransaction<Void>() {

            @Override
            @Nullable
            public Void run(@NotNull ReadOnlyTransaction transaction) {
                object.loadAfterPersist((InternalReadOnlyTransaction)transaction);
                return null;
            }
        });
        return new PostCommitActionResultShared<T>(object, result.getFailures());
    }

    @Nullable
    private String getInfo(@NotNull Object object) {
        if (object instanceof HasThreadInfo) {
            HasThreadInfo hasThreadInfo = (HasThreadInfo)object;
            return StringUtils.getNullOrNotEmpty(hasThreadInfo.info());
        } else {
            return null;
        }
    }
}
