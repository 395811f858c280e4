/*
 * Wraps one widget in a single-cell, full-width grid with fixed table layout, so oversized content
 * cannot stretch the table. An overflow style is applied to the widget, hidden by default.
 */
package com.cydevia.alm.ui.client.widgets.basic;

import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.Widget;

public class OverflowFix extends Grid {
    private Style.Overflow overflow;

    public OverflowFix(Widget widget, Style.Overflow overflow) {
        super(1, 1);
        // Must be assigned before the setWidget call below, which reads it; a null overflow falls
        // back to HIDDEN.
        this.overflow = overflow;
        setWidth("100%");
        setCellPadding(0);
        setCellSpacing(0);
        getElement().getStyle().setProperty("tableLayout", "fixed");
        setWidget(widget);
    }

    @Override
    public void setHeight(String height) {
        super.setHeight(height);
        // The cell gets the same height so that it fills the grid vertically.
        getCellFormatter().getElement(0, 0).getStyle().setProperty("height", height);
    }

    public void setWidget(Widget widget) {
        // A null widget is ignored, and the cell keeps its current content.
        if (widget == null) {
            return;
        }
        widget.getElement().getStyle().setOverflow((overflow == null) ? Style.Overflow.HIDDEN : overflow);
        setWidget(0, 0, widget);
    }
}
