/*
 * Holds one optional title text per resize direction, which the resize grid passes to its
 * draggers' titles.
 */
package com.cydevia.alm.shared.widget.composite.resizer;

import org.jetbrains.annotations.Nullable;

@SuppressWarnings("PMD.DataClass")
public class GridTooltip {
    @Nullable
    public String horizontalLeft = null;
    @Nullable
    public String horizontalRight = null;
    @Nullable
    public String verticalUp = null;
    @Nullable
    public String verticalDown = null;
}
