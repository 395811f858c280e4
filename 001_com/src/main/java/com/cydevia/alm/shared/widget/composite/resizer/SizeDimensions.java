/*
 * Carries one proposed resize: the resulting width and height, plus how far each edge moved. The
 * grid's dragger callbacks fill in exactly one edge per event.
 */
package com.cydevia.alm.shared.widget.composite.resizer;

@SuppressWarnings("PMD.DataClass")
public class SizeDimensions {
    public int width = 0;
    public int height = 0;
    public int top = 0;
    public int bottom = 0;
    public int left = 0;
    public int right = 0;

    @Override
    public String toString() {
        return new StringBuilder("[SizeDimensions] w:").append(width).append(" h:").append(height).append(" t:")
                .append(top).append(" b:").append(bottom).append(" l:").append(left).append(" r:").append(right).toString();
    }

    /**
     * Looks only at the edge offsets, so a value with width 230 but all four edges zero counts as
     * unchanged.
     */
    public boolean sizeChanged() {
        if (top == 0 && bottom == 0 && right == 0 && left == 0) {
            return false;
        } else {
            return true;
        }
    }

}
