/*
 * Bundles the drag ranges for the four resize directions, each starting as a freshly constructed
 * range so that none is null; one instance is passed with the element when resizing starts.
 */
package com.cydevia.alm.shared.widget.composite.resizer;

import com.cydevia.alm.shared.widget.composite.SharedDragPanel;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("PMD.DataClass")
public class ResizeRanges {
    @NotNull
    public SharedDragPanel.HorizontalRange horizontalLeft = new SharedDragPanel.HorizontalRange();
    @NotNull
    public SharedDragPanel.HorizontalRange horizontalRight = new SharedDragPanel.HorizontalRange();
    @NotNull
    public SharedDragPanel.VerticalRange verticalUp = new SharedDragPanel.VerticalRange();
    @NotNull
    public SharedDragPanel.VerticalRange verticalDown = new SharedDragPanel.VerticalRange();
}
