/*
 * Contract for one menu entry that extends WithMenu and can be enabled, disabled and styled. It
 * carries an icon or checked-state icon, an HTML label and an optional sub-label, a tooltip, a
 * selection handler, a raw style attribute and renderable content; the icon, tooltip and handler
 * getters are nullable.
 */
package com.cydevia.alm.shared.widget.button;

import com.cydevia.alm.shared.render.Renderable;
import com.cydevia.alm.shared.widget.CanBeEnabled;
import com.cydevia.alm.shared.widget.HasStyles;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SharedMenuItem extends WithMenu, CanBeEnabled<SharedMenuItem>, HasStyles {

    @NotNull
    SharedMenuItem setIcon(@Nullable String iconName);

    @NotNull
    SharedMenuItem setCheckedIcon(boolean checked);

    @Nullable
    String getIcon();

    @NotNull
    SharedMenuItem setLabel(@NotNull String html);

    @NotNull
    SharedMenuItem setSubLabel(@Nullable String html);

    @NotNull
    SharedMenuItem setTooltip(@Nullable String tooltip);

    @Nullable
    String getTooltip();

    @NotNull
    SharedMenuItem setSelectionHandler(@NotNull Runnable selectionHandler);

    @Nullable
    Runnable getSelectionHandler();

    @NotNull
    SharedMenuItem setStyleAttribute(@NotNull String style);

    @NotNull
    SharedMenuItem setRenderableContent(@NotNull Renderable content);
}
