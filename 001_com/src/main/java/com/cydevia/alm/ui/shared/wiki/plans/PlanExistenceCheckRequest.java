/*
 * Answers on the server whether a plan exists and, if it does, whether it is a rich page plan.
 * initialize fills both flags inside a read-only transaction, and the client then reads them
 * through the getters.
 */
package com.cydevia.alm.ui.shared.wiki.plans;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.api.model.plan.Plan;
import com.cydevia.alm.shared.api.model.plan.PlanReference;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;

import org.jetbrains.annotations.NotNull;

public class PlanExistenceCheckRequest implements CanBeInitializedOnServer {
    
    private PlanReference reference;
    private boolean exists;
    /**
     * Remains false when the plan does not exist.
     */
    private boolean isRichPagePlan;
    
    public PlanExistenceCheckRequest(@NotNull PlanReference reference) {
        this.reference = reference;
    }
    
    /**
     * GWT serialization needs a no-argument constructor.
     */
    @SuppressWarnings("unused")
    private PlanExistenceCheckRequest() {
        //needed for GWT
    }
    
    @Override
    @GwtIncompatible
    public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
        exists = transaction.plans().exists().reference(reference);
        if (exists) {
            // Loaded only after existence is confirmed, so a missing plan is never fetched.
            Plan plan = reference.get(transaction);
            isRichPagePlan = plan.utils().isRichPagePlan();
        }
    }
    
    public boolean exists() {
        return exists;
    }
    public boolean isRichPagePlan() {
        return isRichPagePlan;
    }

}
