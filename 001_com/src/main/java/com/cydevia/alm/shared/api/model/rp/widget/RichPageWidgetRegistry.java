package com.cydevia.alm.shared.api.model.rp.widget;

import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * getAvailableWidgetIds accepts null to mean all projects, and returns an unmodifiable set, so do
 * not add to it.
 */
public interface RichPageWidgetRegistry {
    /**
     * Get a set of available widgets for project.
     * @param projectId the project ID or null for all projects
     * @return the unmodifiable set of IDs, may be empty
     */
    public @NotNull StrictHashSet<String> getAvailableWidgetIds(@Nullable final String projectId);
    /**
     * Select widget to be used.
     * @return the API for widget selection
     */
    public @NotNull RichPageWidgetSelector getWidget();
    /**
     * Get unmodifiable list of widgets registered in given project (the SharedExtensions project, or the native module)
     * @return the widgets list
     */
    public @NotNull StrictMap<String, RichPageWidget> getRegisteredWidgets();
}
