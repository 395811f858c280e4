/*
 * Client-side toggle button whose behaviour comes from SharedToggleButton; getGwtWidget exposes
 * the GWT widget by casting the inherited delegate to ClientWidget, so that delegate must
 * implement ClientWidget.
 */
package com.cydevia.alm.client.widget.button;

import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.client.widget.ClientWidget;
import com.cydevia.alm.shared.widget.button.SharedButtonFactory;
import com.cydevia.alm.shared.widget.button.SharedToggleButton;

import org.jetbrains.annotations.NotNull;

public class ClientToggleButton extends SharedToggleButton implements ClientWidget {

    public ClientToggleButton(@NotNull SharedButtonFactory sharedButtonFactory, boolean tableBased) {
        super(sharedButtonFactory, tableBased);
    }

    @Override
    @NotNull
    public Widget getGwtWidget() {
        return ((ClientWidget) delegate).getGwtWidget();
    }

}
