/*
 * Specialises ClientPanel for a GWT VerticalPanel, where children stack top to bottom, so sizes
 * along the panel's axis are heights. insert, setSize and the alignment accessors work on the
 * wrapped panel through the inherited widget field.
 */
package com.cydevia.alm.client.widget.composite;

import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedHorizontalAlignment;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedVerticalAlignment;

import org.jetbrains.annotations.NotNull;

public class ClientVerticalPanel extends ClientPanel<VerticalPanel> {

    public ClientVerticalPanel() {
        super(new VerticalPanel());
        // Defaults are left and top. GWT applies the current alignment to each child as it is
        // added, so these defaults hold for later children unless changed first.
        widget.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_LEFT);
        widget.setVerticalAlignment(HasVerticalAlignment.ALIGN_TOP);
    }

    @Override
    @NotNull
    public SharedPanel insert(@NotNull SharedWidget<?> child, int beforeIndex) {
        Widget gwtWidget = getGwtWidget(child);
        // beforeIndex follows VerticalPanel.insert, so 0 puts the child at the top.
        widget.insert(gwtWidget, beforeIndex);
        return this;
    }

    @NotNull
    @Override
    public SharedHorizontalAlignment<SharedPanel> horizontalAlignment() {
        return new PanelHorizontalAlignment(this, widget);
    }

    @NotNull
    @Override
    public SharedVerticalAlignment<SharedPanel> verticalAlignment() {
        return new PanelVerticalAlignment(this, widget);
    }

    @Override
    @NotNull
    public SharedPanel setSize(@NotNull SharedWidget<?> child, String size) {
        Widget gwtWidget = getGwtWidget(child);
        this.widget.setCellHeight(gwtWidget, size);
        return this;
    }

    @Override
    public int getNaturalSize() {
        return getNaturalSize(false);
    }

    @Override
    public final void setSizeInPx(int size) {
        setHeight(size);
    }

    /**
     * A negative size removes the inline height; otherwise the height becomes size percent, so 50
     * gives 50% and 0 gives 0%.
     */
    @Override
    public final void setSizeInPct(int size) {
        if (size < 0) {
            this.getGwtWidget().getElement().getStyle().clearHeight();
        } else {
            this.getGwtWidget().getElement().getStyle().setHeight(size, Style.Unit.PCT);
        }
    }
}
