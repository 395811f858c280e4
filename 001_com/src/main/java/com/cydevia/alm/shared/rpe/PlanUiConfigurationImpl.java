/*
 * Captures a plan's template flag and its prioritization and open-in-table links as encoded
 * anchors. initialize accepts any model object, fills the fields only for plans and returns this
 * instance. runNNWithReturnNN, marked GwtIncompatible, does the reading. The getters return
 * whatever the last fill stored, or null for the anchors before any fill.
 */
package com.cydevia.alm.shared.rpe;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.api.model.ModelObject;
import com.cydevia.alm.shared.api.model.plan.Plan;
import com.cydevia.alm.shared.util.GwtIncompatibleHelper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlanUiConfigurationImpl extends  GwtIncompatibleHelper<Plan, PlanUiConfiguration> implements PlanUiConfiguration {
    
    private boolean isTemplate;
    private String prioritizationEncodedAnchor;
    private String openInTableEncodedAnchor;

    @Nullable
    public PlanUiConfiguration initialize(@NotNull ModelObject modelObject) {
        // Objects that are not plans yield null and leave the fields unset.
        if(modelObject instanceof Plan){
            return runNNWithReturnNN((Plan)modelObject);
        } else {
            return null;
        }
    }

    @Override
    @GwtIncompatible
    @NotNull
    public PlanUiConfiguration runNNWithReturnNN(@NotNull Plan plan) {
        isTemplate = plan.fields().isTemplate().get();
        prioritizationEncodedAnchor = plan.utils().getPrioritizationLink().toEncodedAnchor();
        openInTableEncodedAnchor = plan.utils().getOpenInTableLink().toEncodedAnchor();
        return this;
    }

    @Override
    public boolean isTemplate() {
        return isTemplate;
    }

    @NotNull
    @Override
    public String getOpenInTableEncodedAnchor() {
        return openInTableEncodedAnchor;
    }

    @NotNull
    @Override
    public String getPrioritizationEncodedAnchor() {
        return prioritizationEncodedAnchor;
    }
    
}
