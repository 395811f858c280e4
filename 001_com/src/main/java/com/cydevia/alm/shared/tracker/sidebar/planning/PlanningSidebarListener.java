/*
 * Callbacks the planning content uses to tell its host panel that item decorations changed, that
 * the selected plan changed, or that it should close.
 */
package com.cydevia.alm.shared.tracker.sidebar.planning;

import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;

import org.jetbrains.annotations.Nullable;

public interface PlanningSidebarListener {
    void changed(@Nullable StrictHashSet<WorkItemReference> items);

    void selectedPlanChanged();

    void close();
}
