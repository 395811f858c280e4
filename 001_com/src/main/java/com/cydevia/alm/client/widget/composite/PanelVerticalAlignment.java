/*
 * Adapts the shared vertical-alignment choice to a GWT widget. Each of the three methods sets the
 * matching top, middle or bottom alignment on the wrapped widget and returns the owning panel, so
 * alignment calls can be chained into further panel calls.
 */
package com.cydevia.alm.client.widget.composite;

import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedVerticalAlignment;

import org.jetbrains.annotations.NotNull;

public class PanelVerticalAlignment implements SharedVerticalAlignment<SharedPanel> {

    @NotNull private final SharedPanel panel;
    @NotNull private final HasVerticalAlignment widget;

    public PanelVerticalAlignment(@NotNull SharedPanel panel, @NotNull HasVerticalAlignment widget) {
        this.panel = panel;
        this.widget = widget;
    }

    /**
     * Alignment is applied at once; the returned object is the panel given to the constructor, not
     * the widget.
     */
    @Override
    @NotNull
    public SharedPanel top() {
        widget.setVerticalAlignment(HasVerticalAlignment.ALIGN_TOP);
        return panel;
    }

    @Override
    @NotNull
    public SharedPanel middle() {
        widget.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);
        return panel;
    }

    @Override
    @NotNull
    public SharedPanel bottom() {
        widget.setVerticalAlignment(HasVerticalAlignment.ALIGN_BOTTOM);
        return panel;
    }

}
