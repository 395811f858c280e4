package com.cydevia.alm.shared.widget.composite;

import com.cydevia.alm.shared.widget.SharedWidget;

import org.jetbrains.annotations.NotNull;

/**
 * Panel that docks children at its edges, with the given sizes, around a center child.
 */
public interface SharedDockLayoutPanel extends SharedWidget<SharedDockLayoutPanel> {

    /**
     * Each edge child is given a size, unlike SharedDockPanel, where content sets the size.
     */
    @NotNull
    SharedDockLayoutPanel addNorth(@NotNull SharedWidget<?> child, double size);

    @NotNull
    SharedDockLayoutPanel addEast(@NotNull SharedWidget<?> child, double size);

    @NotNull
    SharedDockLayoutPanel addSouth(@NotNull SharedWidget<?> child, double size);

    @NotNull
    SharedDockLayoutPanel addWest(@NotNull SharedWidget<?> child, double size);

    /**
     * The center child takes no size and fills what the edge children leave.
     */
    @NotNull
    SharedDockLayoutPanel setCenter(@NotNull SharedWidget<?> child);

    /**
     * Changes the size of a docked child.
     */
    void setWidgetSize(@NotNull SharedWidget<?> child, double size);
}
