/*
 * Widget that stacks a clickable label showing the current selection as HTML above a select button
 * in a vertical panel. Both controls send clicks to the same selection handler, so clicking either
 * one has the same effect. setHtml hides the label when its text is blank. setEnabled switches
 * both controls together and gives them the same tooltip.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.enumeration;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MultiLineViewerWithButton {
    public static final String labelDebugId = "cydevia-multiLineViewerWithButton-label";
    public static final String buttonDebugId = "cydevia-multiLineViewerWithButton-button";
    @NotNull
    private final SharedPanel contentPanel;
    @NotNull
    private final SharedButton label;
    @NotNull
    private final SharedButton button;
    
    public MultiLineViewerWithButton(@NotNull UiContext context, @NotNull SharedEventHandler selectionHandler) {
        contentPanel = context.create().composite().verticalPanel().setStylePrimaryName("cydevia-rpe-Parameter-multiValueContainer");
        // The label is created as a plain button rather than as static text so that it can take
        // the same click handler as the button.
        label = context.create().button().plain().ensureDebugId(labelDebugId).setStylePrimaryName("cydevia-rpe-Parameter-multiValueLabel").addClickHandler(selectionHandler);
        button = context.create().button().tableBased()
                .setLabel(context.localization().getString("richpages.parameters.multiValueSelector.selectParameters"))
                .ensureDebugId(buttonDebugId).setStylePrimaryName("cydevia-rpe-Parameter-multiSelectButton").addClickHandler(selectionHandler);
        contentPanel.add(label).add(button);
    }
    
    @NotNull
    public SharedWidget<?> getWidget() {
        return contentPanel;
    }
    
    public void setHtml(@Nullable String newValue) {
        label.setHtml(newValue);
        // Example: null, an empty string or a string of only spaces hides the label, which leaves
        // only the button visible.
        label.setVisible(!StringUtils.isEmptyTrimmed(newValue));
    }
    
    public void setEnabled(boolean enabled, @Nullable String tooltip) {
        button.setEnabled(enabled);
        label.setEnabled(enabled);
        label.setTitle(tooltip);
        button.setTitle(tooltip);
    }
}
