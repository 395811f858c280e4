/*
 * Contract for a button that can be enabled and disabled, with setters for label, HTML, icon and
 * color, click handlers, a tooltip from its content, immediate or delayed focus, and a styler; the
 * icon name and the delay may be null.
 */
package com.cydevia.alm.shared.widget.button;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.widget.CanBeEnabled;
import com.cydevia.alm.shared.widget.SharedWidget;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SharedButton extends SharedWidget<SharedButton>, CanBeEnabled<SharedButton> {

    String getLabel();

    @NotNull
    SharedButton setHtml(String html);

    @NotNull
    SharedButton setLabel(String label);

    @NotNull
    SharedButton setIcon(@Nullable String iconName);

    @NotNull
    SharedButton setColor(String color);

    @NotNull
    SharedButton addClickHandler(@NotNull SharedEventHandler handler);

    /**
     * The returned styler applies hyperlink style names and hands back the button.
     */
    @NotNull
    SharedButtonStyler<? extends SharedButton> setStyle();

    @NotNull
    SharedButton tooltipByContent();

    @NotNull
    SharedButton setFocus(boolean focus);

    @NotNull
    SharedButton setFocusLater(@Nullable Integer delay);

}
