/*
 * Exposes a SharedSwitch as a GWT widget by returning the GWT widget of its buttonPanel, which
 * must be a ClientWidget or the cast throws ClassCastException.
 */
package com.cydevia.alm.client.widget.button;

import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.client.widget.ClientWidget;
import com.cydevia.alm.shared.widget.SharedWidgetFactory;
import com.cydevia.alm.shared.widget.button.SharedSwitch;

import org.jetbrains.annotations.NotNull;

public class ClientSwitch extends SharedSwitch implements ClientWidget {
    public ClientSwitch(@NotNull SharedWidgetFactory factory) {
        super(factory);
    }

    @Override
    @NotNull
    public Widget getGwtWidget() {
        return ((ClientWidget)buttonPanel).getGwtWidget();
    }
}
