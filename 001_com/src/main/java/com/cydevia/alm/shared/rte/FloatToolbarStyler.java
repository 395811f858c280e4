/*
 * Pins or unpins a floating toolbar from a splitter position, relative to the editor's fixed
 * absolute top and bottom.
 */
package com.cydevia.alm.shared.rte;

public abstract class FloatToolbarStyler {
    private int rteAbsoluteTop;
    private int rteAbsoluteBottom;

    public FloatToolbarStyler(int rteAbsoluteTop, int rteAbsoluteBottom) {
        this.rteAbsoluteTop = rteAbsoluteTop;
        this.rteAbsoluteBottom = rteAbsoluteBottom;
    }

    /**
     * Utility method to run updates when splitter position changes.
     *
     * @param splitterPosition from splitter event
     */
    public void update(int splitterPosition) {
        if (splitterPosition >= rteAbsoluteTop) {
            this.setFixedPosition(splitterPosition - this.rteAbsoluteTop - 1);
        } else {
            this.removeFixedPosition();
        }
        // This runs after the first branch, so it can undo a pin just set. With top 100 and bottom
        // 500, position 460 first pins at 359, then 454 < 460 removes it.
        if (this.rteAbsoluteBottom - 46 < splitterPosition) {
            this.removeFixedPosition();
        }
    }

    protected abstract void setFixedPosition(int top);

    protected abstract void removeFixedPosition();
}
