package com.cydevia.alm.shared.widget.composite;

import com.cydevia.alm.shared.widget.SharedWidget;

import org.jetbrains.annotations.NotNull;

/**
 * Panel that docks children at its edges around a center child, sized by their content.
 */
public interface SharedDockPanel extends SharedWidget<SharedDockPanel> {

    /**
     * No size is given; the child's content determines it.
     */
    @NotNull
    SharedDockPanel addNorth(@NotNull SharedWidget<?> child);

    @NotNull
    SharedDockPanel addEast(@NotNull SharedWidget<?> child);

    @NotNull
    SharedDockPanel addSouth(@NotNull SharedWidget<?> child);

    @NotNull
    SharedDockPanel addWest(@NotNull SharedWidget<?> child);

    /**
     * The center child sits between the edge children added before.
     */
    @NotNull
    SharedDockPanel addCenter(@NotNull SharedWidget<?> child);
}
