/*
 * Deletes a plan on the server. persist resolves the reference to the current plan, gets its
 * updatable form inside the write transaction and deletes it.
 */
package com.cydevia.alm.ui.shared.wiki.plans;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBePersistedOnServer;
import com.cydevia.alm.shared.api.model.plan.PlanReference;
import com.cydevia.alm.shared.api.transaction.internal.InternalWriteTransaction;

import org.jetbrains.annotations.NotNull;

public class RemovePlanRequest implements CanBePersistedOnServer {
    
    private PlanReference reference;
    
    public RemovePlanRequest(@NotNull PlanReference reference) {
        this.reference = reference;
    }
    
    /**
     * GWT serialization needs a no-argument constructor.
     */
    @SuppressWarnings("unused")
    private RemovePlanRequest() {
        //need for gwt
    }

    @Override
    @GwtIncompatible
    public void persist(@NotNull InternalWriteTransaction transaction) {
        reference.getCurrent(transaction).getUpdatable(transaction).delete();
    }
}
