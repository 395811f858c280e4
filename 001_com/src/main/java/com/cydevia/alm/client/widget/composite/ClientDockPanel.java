/*
 * Places shared widgets into the five regions of a GWT DockPanel, which is this widget's rendered
 * form. Each add method turns the child into its GWT widget through the inherited
 * getGwtWidget(child) and returns this, so calls can be chained.
 */
package com.cydevia.alm.client.widget.composite;

import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.client.widget.AbstractClientWidget;
import com.cydevia.alm.client.widget.ClientWidget;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedDockPanel;

import org.jetbrains.annotations.NotNull;

public class ClientDockPanel extends AbstractClientWidget<SharedDockPanel> implements SharedDockPanel, ClientWidget<SharedDockPanel> {
    @NotNull
    private DockPanel dockPanel = new DockPanel();
    
    @Override
    @NotNull
    public Widget getGwtWidget() {
        return this.dockPanel ;
    }

    @Override
    @NotNull
    public SharedDockPanel addNorth(@NotNull SharedWidget<?> child) {
        // GWT DockPanel lays out edge widgets in the order they are added, so an earlier north or
        // west child takes the outer position relative to later ones.
        this.dockPanel.add(this.getGwtWidget(child), DockPanel.NORTH);
        return this;
    }

    @Override
    @NotNull
    public SharedDockPanel addEast(@NotNull SharedWidget<?> child) {
        this.dockPanel.add(this.getGwtWidget(child), DockPanel.EAST);
        return this;
    }

    @Override
    @NotNull
    public SharedDockPanel addSouth(@NotNull SharedWidget<?> child) {
        this.dockPanel.add(this.getGwtWidget(child), DockPanel.SOUTH);
        return this;
    }

    @Override
    @NotNull
    public SharedDockPanel addWest(@NotNull SharedWidget<?> child) {
        this.dockPanel.add(this.getGwtWidget(child), DockPanel.WEST);
        return this;
    }

    @Override
    @NotNull
    public SharedDockPanel addCenter(@NotNull SharedWidget<?> child) {
        // GWT DockPanel accepts only one center child; a second addCenter makes the library throw.
        this.dockPanel.add(this.getGwtWidget(child), DockPanel.CENTER);
        return this;
    }
}
