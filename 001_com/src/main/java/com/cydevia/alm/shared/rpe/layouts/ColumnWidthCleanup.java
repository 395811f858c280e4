/*
 * Normalises the percentage widths of one row's columns so they are usable and add up to 100. If
 * any width is missing or not positive, every column gets an even share. Otherwise widths below
 * the minimum are raised to it. After that, a total above 100 falls back to even shares, and a
 * total below 100 is scaled up proportionally. Widths are set with a null context.
 */
package com.cydevia.alm.shared.rpe.layouts;

import com.cydevia.alm.shared.api.utils.collections.StrictList;

import org.jetbrains.annotations.NotNull;

class ColumnWidthCleanup {

    /**
     * Lower bound in percent that any valid width is raised to.
     */
    static final double MINIMAL_WIDTH = 5.0;

    @NotNull
    private final StrictList<RpeColumnLayoutColumn> columns;

    ColumnWidthCleanup(@NotNull final StrictList<RpeColumnLayoutColumn> columns) {
        this.columns = columns;
    }

    public void execute() {
        boolean isAnyWidthInvalid = false;
        for (RpeColumnLayoutColumn column: this.columns) {
            Double width = column.getWidth();
            // A single missing or non-positive width sends the whole row to even distribution, so
            // the scan stops at the first one found.
            if (width == null || width <= 0) {
                isAnyWidthInvalid = true;
                break;
            }
        }

        if (isAnyWidthInvalid) {
            this.evenlyDistributeWidths();
        } else {
            this.updateWidthsSmallerThanMinimal();
            double sumOfValidWidths = this.getSumOfValidWidths();
            // A tolerance of 0.0001 on both sides absorbs floating-point rounding, so widths that
            // sum to almost exactly 100 are left alone.
            if (sumOfValidWidths > 100.0001) {
                this.evenlyDistributeWidths();
            } else if (sumOfValidWidths < 99.9999) {
                this.recalculateWidths(sumOfValidWidths);
            }
        }
    }

    private void updateWidthsSmallerThanMinimal() {
        for (RpeColumnLayoutColumn column: columns) {
            if (column.getWidth() < MINIMAL_WIDTH) {
                column.setWidth(MINIMAL_WIDTH, null);
            }
        }
    }

    private void evenlyDistributeWidths() {
        // Both operands are ints, so this is integer division widened to double. For example, with
        // 3 columns each width is 33.0.
        double newWidth = 100 / this.columns.size();
        for (RpeColumnLayoutColumn column: this.columns) {
            if (column == this.columns.getLast()) {
                // The last column absorbs what the integer division lost. For example, 100 % 33.0
                // is 1.0, so the last column gets 34 and the row totals 33+33+34=100.
                newWidth += 100 % newWidth;
            }
            column.setWidth(newWidth, null);
        }
    }

    /**
     * Scales each width by 100/sum, and the last column takes whatever remains so the total is
     * exactly 100. For example, widths of 30 and 30 (sum 60) give 50 for the first column, and the
     * last column gets the remaining 50.
     */
    private void recalculateWidths(final double sumOfValidWidths) {
        double remainder = 100;
        for (RpeColumnLayoutColumn column : this.columns) {
            double newWidth;
            if (column == this.columns.getLast()) {
                newWidth = remainder;
            } else {
                newWidth = 100 * column.getWidth() / sumOfValidWidths;
                remainder -= newWidth;
            }
            column.setWidth(newWidth, null);
        }
    }

    /**
     * Only reached when no width is null, so unboxing each width here cannot meet a null.
     */
    private double getSumOfValidWidths() {
        double sumOfWidths = 0.0;
        for (RpeColumnLayoutColumn column: this.columns) {
            sumOfWidths += column.getWidth();
        }
        return sumOfWidths;
    }
}
