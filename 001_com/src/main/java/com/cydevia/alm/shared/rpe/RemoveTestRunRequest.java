/*
 * Server-persisted request that deletes the test run named by its reference. Inside the given
 * write transaction, the reference is resolved to its current object, made updatable and deleted.
 * Only the reference is carried with the request.
 */
package com.cydevia.alm.shared.rpe;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBePersistedOnServer;
import com.cydevia.alm.shared.api.model.tr.TestRunReference;
import com.cydevia.alm.shared.api.transaction.internal.InternalWriteTransaction;

import org.jetbrains.annotations.NotNull;

public class RemoveTestRunRequest implements CanBePersistedOnServer {

    private TestRunReference reference;

    @SuppressWarnings("unused")
    private RemoveTestRunRequest(){}
    
    public RemoveTestRunRequest(@NotNull TestRunReference reference) {
        this.reference = reference;
    }


    @Override
    @GwtIncompatible
    public void persist(@NotNull InternalWriteTransaction transaction) {
        reference.getCurrent(transaction).getUpdatable(transaction).delete();
    }

}
