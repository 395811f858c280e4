/*
 * Lays child widgets out in a horizontal row on a GWT HorizontalPanel. On top of the shared
 * ClientPanel behaviour it adds insertion at an index, per-child cell width, alignment helpers and
 * width sizing. Children default to left and middle alignment, and natural size is measured as
 * width.
 */
package com.cydevia.alm.client.widget.composite;

import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedHorizontalAlignment;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedVerticalAlignment;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("null")
public class ClientHorizontalPanel extends ClientPanel<HorizontalPanel> {

    public ClientHorizontalPanel() {
        super(new HorizontalPanel());
        // New children are left aligned and vertically centred until the alignment helpers change
        // this.
        widget.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_LEFT);
        widget.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);
    }

    @Override
    @NotNull
    public SharedPanel insert(@NotNull SharedWidget<?> child, int beforeIndex) {
        Widget gwtWidget = getGwtWidget(child);
        // beforeIndex counts existing children; 0 puts the child first.
        widget.insert(gwtWidget, beforeIndex);
        return this;
    }

    @Override
    @NotNull
    public SharedHorizontalAlignment<SharedPanel> horizontalAlignment() {
        return new PanelHorizontalAlignment(this, widget);
    }

    @Override
    @NotNull
    public SharedVerticalAlignment<SharedPanel> verticalAlignment() {
        return new PanelVerticalAlignment(this, widget);
    }

    @Override
    @NotNull
    public SharedPanel setSize(@NotNull SharedWidget<?> child, String size) {
        Widget gwtWidget = getGwtWidget(child);
        // Sets the width of the table cell that holds the child, not of the child itself; size is
        // a CSS length such as "100px".
        widget.setCellWidth(gwtWidget, size);
        return this;
    }

    @Override
    public int getNaturalSize() {
        // For a horizontal panel, natural size means width.
        return getNaturalSize(true);
    }

    @Override
    public void setSizeInPx(int size) {
        // A negative size passes null to setWidth in place of a pixel count.
        setWidth(size < 0 ? null : size);
    }

    @Override
    public void setSizeInPct(int size) {
        // A negative size removes the inline width; otherwise, for example, 40 gives width: 40%.
        if (size < 0) {
            getGwtWidget().getElement().getStyle().clearWidth();
        } else {
            getGwtWidget().getElement().getStyle().setWidth(size, Style.Unit.PCT);
        }
    }
}
