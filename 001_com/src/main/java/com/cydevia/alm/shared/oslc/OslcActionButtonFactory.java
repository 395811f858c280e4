/*
 * Builds plain buttons in the OSLC table style with the given click handler attached. Each
 * button's HTML is an icon span followed by a label span.
 */
package com.cydevia.alm.shared.oslc;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.button.SharedButton;

import org.jetbrains.annotations.NotNull;

public class OslcActionButtonFactory
{
    @NotNull
    private UiContext context;
    
    public OslcActionButtonFactory(@NotNull UiContext context)
    {
        this.context = context;
    }

    public @NotNull SharedButton createButton(@NotNull String iconClass, @NotNull String buttonLabel, @NotNull SharedEventHandler handler)
    {
        final String buttonHtml = compileButtonHtml(iconClass, buttonLabel);
        final SharedButton button = context.create().button().plain()
                .addStyleName("cydevia-oslc-table-button").addClickHandler(handler).setHtml(buttonHtml);
        return button;
    }

    private @NotNull String compileButtonHtml(@NotNull String iconClass, @NotNull String buttonLabel)
    {
        // For iconClass icon-trash and label Delete, the result is <span
        // class="icon-trash"></span><span>Delete</span>.
        final String buttonHtml = new StringBuilder("<span class=\"")
                .append(iconClass)
                .append("\"></span>")
                .append("<span>")
                .append(buttonLabel)
                .append("</span>")
                .toString();
        return buttonHtml;
    }
}
