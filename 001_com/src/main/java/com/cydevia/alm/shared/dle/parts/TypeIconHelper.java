/*
 * Controls the type icon shown beside a document part: its visibility, highlight color,
 * decoration, context menu contents, icon URL and table of contents label.
 */
package com.cydevia.alm.shared.dle.parts;

import com.cydevia.alm.shared.dle.parts.impl.ContextMenuBuilder;
import com.cydevia.alm.shared.tracker.decorators.Decoration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface TypeIconHelper {

    // TODO actually we should use something like padding icon instead of visible/invisible
    void showTypeIcon(boolean visible);

    /**
     * Receives the builder that collects this icon's menu entries.
     */
    void createContextMenu(@NotNull ContextMenuBuilder builder);

    @Nullable
    String getTypeIconUrl();

    @Nullable
    String getTocLabel();

    void setHighlightColor(@Nullable String color);

    void showDecoration(@Nullable Decoration decoration);

    void cleanUpForCompareClientChanges();

}
