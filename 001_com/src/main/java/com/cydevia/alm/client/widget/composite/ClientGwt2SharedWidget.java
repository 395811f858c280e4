/*
 * Wraps an already built GWT widget so it can be passed wherever a client widget is needed;
 * getGwtWidget returns that same instance.
 */
package com.cydevia.alm.client.widget.composite;

import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.client.widget.AbstractClientWidget;
import com.cydevia.alm.client.widget.ClientWidget;

import org.jetbrains.annotations.NotNull;

public class ClientGwt2SharedWidget extends AbstractClientWidget<ClientGwt2SharedWidget> implements
        ClientWidget<ClientGwt2SharedWidget> {

    @NotNull
    private Widget gwtWidget;

    public ClientGwt2SharedWidget(@NotNull Widget gwtWidget) {
        this.gwtWidget = gwtWidget;
    }

    @Override
    @NotNull
    public Widget getGwtWidget() {
        return gwtWidget;
    }
}
