/*
 * Base class for toolbars built as one horizontal panel, with widgets centred vertically and
 * styled by getStylePrimaryName. getStylePrimaryName is called from the constructor, so an
 * override runs before subclass fields are set and must not rely on them. Contents are built
 * lazily: the first getUiProxy call runs the subclass's fillToolbar once, and fillToolbar appends
 * widgets with addWidget and addExpandableArea.
 */
package com.cydevia.alm.shared.rt.toolbar;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.simple.SharedHtmlLabel;

import org.jetbrains.annotations.NotNull;

public abstract class ToolbarBase {
    @NotNull
    protected final UiContext context;
    @NotNull
    protected final SharedPanel toolbarPanel;
    /**
     * Guards fillToolbar so that repeated getUiProxy calls do not add the widgets twice.
     */
    private boolean filled;

    protected ToolbarBase(@NotNull UiContext context) {
        this.context = context;
        this.toolbarPanel = context.create().composite().horizontalPanel().verticalAlignment().middle().setStylePrimaryName(getStylePrimaryName());
    }

    /**
     * With fullWidth set, the widget's cell in the panel is sized to 100%.
     */
    protected final void addWidget(boolean fullWidth, @NotNull SharedWidget<?> widget) {
        toolbarPanel.add(widget);
        if (fullWidth) {
            toolbarPanel.setSize(widget, "100%");
        }
    }

    @NotNull
    public final SharedWidget<?> getUiProxy() {
        if (!filled) {
            filled = true;
            fillToolbar();
        }
        return toolbarPanel;
    }

    @NotNull
    protected String getStylePrimaryName() {
        return "cydevia-dle-ToolbarPanel";
    }

    protected abstract void fillToolbar();

    /**
     * Adds an empty label whose cell is sized to 100%, so that it takes up the panel's spare width
     * between the widgets.
     */
    protected final void addExpandableArea() {
        SharedHtmlLabel separator = context.create().simple().htmlLabel("");
        toolbarPanel.add(separator);
        toolbarPanel.setSize(separator, "100%");
    }

    public final void setVisible(boolean visible) {
        toolbarPanel.setVisible(visible);
    }

    protected final @NotNull SharedLocalization localization() {
        return context.localization();
    }
}
