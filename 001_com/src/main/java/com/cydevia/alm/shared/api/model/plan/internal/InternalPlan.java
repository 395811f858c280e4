/*
 * Extends the public plan model with internal operations: a shared display item for the plan, a
 * work-item comparison against another plan, revision calculation, a calculation-mode flag, wiki
 * HTML access and wiki removal.
 */
package com.cydevia.alm.shared.api.model.plan.internal;

import com.cydevia.alm.shared.api.model.plan.Plan;
import com.cydevia.alm.shared.api.model.rp.internal.InternalWithRichPageTemplate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface InternalPlan extends Plan, InternalWithRichPageTemplate {

    @NotNull
    SharedPlanItem asSharedItem();

    @Nullable
    String compareWorkItems(@NotNull Plan compareTo);

    @Nullable
    Long calculateRevision();

    boolean isCustomFieldBasedCalculation();

    @Nullable
    String getWikiContentHtml();

    void removeWiki();
    
}
