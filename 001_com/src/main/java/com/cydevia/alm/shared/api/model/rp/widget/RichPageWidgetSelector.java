package com.cydevia.alm.shared.api.model.rp.widget;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Chainable selector: set projectId and revision (both nullable) before calling id, which returns
 * null when no widget matches.
 */
public interface RichPageWidgetSelector {
    /**
     * Set project ID of the widget.
     *
     * @param projectId the project ID or null
     * @return the api chain
     */
    public @NotNull RichPageWidgetSelector projectId(@Nullable final String projectId);
    /**
     * Set revision of the widget.
     *
     * @param revision the revision of document or whole repository or null
     * @return the api chain
     */
    public @NotNull RichPageWidgetSelector revision(@Nullable final String revision);
    /**
     * Select the widget by the ID.
     *
     * @param widgetId the ID of widget
     * @return the widget or absent
     */
    public @Nullable RichPageWidget id(@NotNull final String widgetId);
}
