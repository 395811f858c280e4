package com.cydevia.alm.shared.api.model.rp.widget;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Renders chart data for one resource request. Both inputs may be null, yet the result is never
 * null.
 */
public interface RepositoryWidgetScriptedChart {
    /**
     * Renders a chart data
     * @param resourceId the request parameter, like /resources/scriptedChart/render?id=607e3825-e0b9-4919-a6b8-d9082d19baf2
     * @param cached the data
     * @return the rendered chart data
     */
    @NotNull String render(@Nullable String resourceId, @Nullable String cached);
}
