/*
 * Preset layouts. Each preset has an icon URL and a flat list of column widths in percent.
 * Consecutive widths whose running sum reaches exactly 100 form one row. from maps an icon URL
 * back to its preset, and the row methods split the flat width list into rows by that running sum.
 */
package com.cydevia.alm.shared.rpe.layouts;

import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum DefaultLayout {
    H_70_30("/cydevia/ria/images/sidebars/layout/h_70_30.png", 100, 70, 30),
    H_50_50("/cydevia/ria/images/sidebars/layout/h_50_50.png", 100, 50, 50),
    H_33_33_33("/cydevia/ria/images/sidebars/layout/h_33_33_33.png", 100, 33.333333333333336, 33.333333333333336,
            33.333333333333336),
    FULL_SIZE("/cydevia/ria/images/sidebars/layout/100.png", 100);

    @NotNull
    public final String iconUrl;
    /**
     * A flat list across all rows. A row ends wherever the running total equals 100 exactly.
     */
    @NotNull
    public final double[] widths;

    DefaultLayout(@NotNull final String iconUrl, final double... widths) {
        this.iconUrl = iconUrl;
        this.widths = widths;
    }

    @Nullable
    public static DefaultLayout from(@Nullable final String iconUrl) {
        if (iconUrl != null) {
            for (DefaultLayout layout : values()) {
                if (iconUrl.equals(layout.iconUrl)) {
                    return layout;
                }
            }
        }
        return null;
    }

    /**
     * Counts how many times the running sum hits exactly 100, then resets it. For example, H_70_30
     * reaches 70 and then 100, giving 1 row. Trailing widths that never reach 100 are not counted
     * as a row.
     */
    public int getRowSize() {
        int rowSize = 0;
        double counter = 0;
        for (double width : this.widths) {
            counter += width;
            if (counter == 100) {
                rowSize++;
                counter = 0;
            }
        }
        return rowSize;
    }

    @NotNull
    public StrictList<Double> getWidthsInRow(final int row) {
        int rowIndex = 0;
        double counter = 0;
        StrictListImpl<Double> result = new StrictListImpl<>();

        for (double width : this.widths) {
            if (rowIndex == row) {
                result.add(width);
            }
            counter += width;
            if (counter == 100) {
                rowIndex++;
                counter = 0;
            }
        }
        return result;
    }

}
