/*
 * Supplies the user names to show for a given statistics row.
 */
package com.cydevia.alm.shared.tracker.sidebar.approvals.impl;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface SharedWidgetData {
    
    @NotNull
    List<String> getUserNames(@NotNull StatisticsWidget.StatisticsRow row);
}
