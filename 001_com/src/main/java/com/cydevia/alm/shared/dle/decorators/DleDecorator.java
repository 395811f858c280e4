/*
 * Contract for a decoration source: a maximum action count, which the decoration model uses to
 * size the margin, and a nullable decoration for each work item reference.
 */
package com.cydevia.alm.shared.dle.decorators;

import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.tracker.decorators.Decoration;
import com.sun.istack.internal.Nullable;

import org.jetbrains.annotations.NotNull;

public interface DleDecorator {

    int getMaxDecorationActionsCount();

    @Nullable
    Decoration getDecoration(@NotNull WorkItemReference reference);
}
