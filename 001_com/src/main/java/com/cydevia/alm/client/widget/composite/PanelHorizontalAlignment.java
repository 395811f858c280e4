/*
 * Adapts the shared horizontal-alignment choice to a GWT widget. Each of the three methods sets
 * the matching left, center or right alignment on the wrapped widget and returns the owning panel,
 * so alignment calls can be chained into further panel calls.
 */
package com.cydevia.alm.client.widget.composite;

import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.cydevia.alm.shared.widget.composite.SharedHorizontalAlignment;
import com.cydevia.alm.shared.widget.composite.SharedPanel;

import org.jetbrains.annotations.NotNull;

public class PanelHorizontalAlignment implements SharedHorizontalAlignment<SharedPanel> {

    @NotNull private final SharedPanel panel;
    @NotNull private final HasHorizontalAlignment widget;

    public PanelHorizontalAlignment(@NotNull SharedPanel panel, @NotNull HasHorizontalAlignment widget) {
        this.panel = panel;
        this.widget = widget;
    }

    /**
     * Alignment is applied at once; the returned object is the panel given to the constructor, not
     * the widget.
     */
    @Override
    @NotNull
    public SharedPanel left() {
        widget.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_LEFT);
        return panel;
    }

    @Override
    @NotNull
    public SharedPanel center() {
        widget.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);
        return panel;
    }

    @Override
    @NotNull
    public SharedPanel right() {
        widget.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_RIGHT);
        return panel;
    }

}
