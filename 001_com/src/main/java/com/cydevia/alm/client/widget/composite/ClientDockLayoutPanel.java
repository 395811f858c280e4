/*
 * Exposes a pixel-based GWT DockLayoutPanel to shared code, unwrapping each shared child to its
 * GWT widget. Edge children get a fixed size and stack inward in call order, and setCenter fills
 * the remaining space, replacing any earlier centre widget.
 */
package com.cydevia.alm.client.widget.composite;

import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.ui.DockLayoutPanel;
import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.client.widget.AbstractClientWidget;
import com.cydevia.alm.client.widget.ClientWidget;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedDockLayoutPanel;

import org.jetbrains.annotations.NotNull;

public class ClientDockLayoutPanel extends AbstractClientWidget<SharedDockLayoutPanel> implements SharedDockLayoutPanel, ClientWidget<SharedDockLayoutPanel> {

    @NotNull
    private final DockLayoutPanel dockLayoutPanel = new DockLayoutPanel(Style.Unit.PX);

    /**
     * Kept so that setCenter can remove the previous centre before adding the next one.
     */
    private Widget centerWidget;

    @Override
    @NotNull
    public Widget getGwtWidget() {
        return dockLayoutPanel;
    }

    @Override
    @NotNull
    public SharedDockLayoutPanel addNorth(@NotNull SharedWidget<?> child, double size) {
        dockLayoutPanel.addNorth(getGwtWidget(child), size);
        return this;
    }

    @Override
    @NotNull
    public SharedDockLayoutPanel addEast(@NotNull SharedWidget<?> child, double size) {
        dockLayoutPanel.addEast(getGwtWidget(child), size);
        return this;
    }

    @Override
    @NotNull
    public SharedDockLayoutPanel addSouth(@NotNull SharedWidget<?> child, double size) {
        dockLayoutPanel.addSouth(getGwtWidget(child), size);
        return this;
    }

    @Override
    @NotNull
    public SharedDockLayoutPanel addWest(@NotNull SharedWidget<?> child, double size) {
        dockLayoutPanel.addWest(getGwtWidget(child), size);
        return this;
    }

    @Override
    @NotNull
    public SharedDockLayoutPanel setCenter(@NotNull SharedWidget<?> child) {
        // GWT's DockLayoutPanel accepts only one centre widget and expects it after the edges, so
        // edge calls belong before setCenter.
        if (centerWidget != null) {
            dockLayoutPanel.remove(centerWidget);
        }
        centerWidget = getGwtWidget(child);
        dockLayoutPanel.add(centerWidget);
        return this;
    }

    @Override
    public void setWidgetSize(@NotNull SharedWidget<?> child, double size) {
        // size is in pixels, and child must already have been placed on an edge of this panel.
        dockLayoutPanel.setWidgetSize(getGwtWidget(child), size);
    }

}
