/*
 * Builds a titled vertical section for sidebar panels. The constructor creates the container and
 * adds a header row that holds a title label and an empty divider label stretched to fill the
 * remaining width. addContent then appends widgets below the header in call order.
 */
package com.cydevia.alm.shared.tracker.sidebar;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.simple.SharedLabel;

import org.jetbrains.annotations.NotNull;

public class SidebarPanelSection {

    @NotNull private SharedPanel container;
    @NotNull private String title;

    public SidebarPanelSection(@NotNull final String title, @NotNull final UiContext context) {
        this.title = title;
        this.container = context.create().composite().verticalPanel().setStylePrimaryName("cydevia-dle-SidebarSection");
        container.add(createHeader(context));
    }

    @NotNull
    public SharedWidget<?> getWidget() {
        return container;
    }

    @NotNull
    private SharedWidget<?> createHeader(final @NotNull UiContext context) {
        final SharedPanel panel = context.create().composite().horizontalPanel().setStyleProperty("width", "100%");
        final SharedLabel titleLabel = context.create().simple().label(title).setStylePrimaryName("cydevia-dle-SidebarSectionHeaderTitle");
        panel.add(titleLabel);
        final SharedLabel divider = context.create().simple().label("").setStylePrimaryName("cydevia-dle-Sidebar-Divider");
        panel.add(divider);
        // Giving the divider 100% of the row makes it take all the width the title does not use.
        panel.setSize(divider, "100%");
        return panel;
    }

    public void addContent(final SharedWidget<?> widget) {
        container.add(widget);
    }

    public void setVisible(final boolean visible) {
        container.setVisible(visible);
    }

    /**
     * Returns this so the call can be chained right after construction.
     */
    public SidebarPanelSection addStyleName(final String styleName) {
        container.addStyleName(styleName);
        return this;
    }

}
