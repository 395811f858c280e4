/*
 * Narrows the plan collection API so that lookups and searches yield InternalPlan instances, and
 * adds checks, each per project id, for reading, creating and modifying plans.
 */
package com.cydevia.alm.shared.api.model.plan.internal;

import com.cydevia.alm.shared.api.model.ModelObjectsSearchWithTemplates;
import com.cydevia.alm.shared.api.model.plan.PlanSelector;
import com.cydevia.alm.shared.api.model.plan.Plans;

import org.jetbrains.annotations.NotNull;

public interface InternalPlans extends Plans {
    
    /**
     * Holds two space-separated sort keys, due date followed by creation.
     */
    String defaultSort = "dueDate created";

    @Override
    @NotNull
    PlanSelector<InternalPlan> getBy();
    
    @Override
    @NotNull
    ModelObjectsSearchWithTemplates<InternalPlan> search();

    boolean canReadPlans(@NotNull String projectId);

    boolean canCreatePlans(@NotNull String projectId);
    
    boolean canModifyPlans(@NotNull String projectId);

}
