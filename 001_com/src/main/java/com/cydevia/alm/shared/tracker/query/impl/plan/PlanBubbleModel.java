/*
 * Holds the set of plan items chosen in a plan filter bubble, on top of the shared bubble-model
 * state: the any/none flags, notifications and cloning. A non-empty selection clears both flags,
 * replaces the set and notifies listeners. An empty selection falls back to any(). Cloning copies
 * the set into a fresh instance before the base class finishes configuring it.
 */
package com.cydevia.alm.shared.tracker.query.impl.plan;

import com.cydevia.alm.shared.api.model.plan.internal.SharedPlanItem;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;
import com.cydevia.alm.shared.tracker.query.BubbleModel;
import com.cydevia.alm.shared.tracker.query.impl.AbstractBubbleModel;

import org.jetbrains.annotations.NotNull;

public class PlanBubbleModel extends AbstractBubbleModel {

    @NotNull
    private StrictHashSet<SharedPlanItem> selectedPlans = new StrictHashSet<SharedPlanItem>();

    @NotNull
    public ImmutableStrictList<SharedPlanItem> getSelectedPlans() {
        return this.selectedPlans.toImmutableList();
    }

    public void setSelectedPlans(@NotNull IterableWithSize<SharedPlanItem> newSelectedPlans) {
        // An empty input is handled by any() instead of storing an empty set with both flags
        // cleared.
        if (newSelectedPlans.isEmpty()) {
            any();
        } else {
            this.any = false;
            this.none = false;
            // Clearing first makes the new input replace the old selection rather than add to it.
            this.selectedPlans.clear();
            this.selectedPlans.addAll(newSelectedPlans);
            fireNotification();
        }
    }

    public boolean isSelected(@NotNull SharedPlanItem item) {
        return this.selectedPlans.contains(item);
    }

    @Override
    protected void clearValue() {
        this.selectedPlans.clear();
    }

    @Override
    @NotNull
    protected BubbleModel createClone() {
        return new PlanBubbleModel();
    }

    @Override
    protected BubbleModel configureClone(@NotNull BubbleModel plainClone) {
        PlanBubbleModel clone = (PlanBubbleModel) plainClone;
        // The contents are copied instead of sharing the set, so later edits to one model do not
        // show up in the other.
        clone.selectedPlans.clear();
        clone.selectedPlans.addAll(this.selectedPlans);
        return super.configureClone(plainClone);
    }
}
