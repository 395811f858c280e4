/*
 * Reports which plan details the user picked in the planning tree.
 */
package com.cydevia.alm.shared.tracker.sidebar.planning;

import org.jetbrains.annotations.NotNull;

public interface PlanningSidebarCallback {

    void selected(@NotNull PlanningSidebarDetails details);

}
