/*
 * Client form of the shared popup list, built with a UiContext, whose GWT widget is the one held
 * by its delegate.
 */
package com.cydevia.alm.client.widget.input;

import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.client.widget.ClientWidget;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.input.SharedPopupList;
import com.cydevia.alm.shared.widget.item.SharedItem;

import org.jetbrains.annotations.NotNull;

public class ClientPopupList<E extends SharedItem> extends SharedPopupList<E> implements ClientWidget {

    public ClientPopupList(final @NotNull UiContext context) {
        super(context);
    }

    @NotNull
    @Override
    public Widget getGwtWidget() {
        // The delegate must be a ClientWidget; any other type makes the cast fail.
        return ((ClientWidget) this.getDelegate()).getGwtWidget();
    }
}
