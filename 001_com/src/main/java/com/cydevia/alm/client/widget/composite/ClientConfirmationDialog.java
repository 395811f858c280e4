/*
 * Client-side confirmation dialog that passes the context, message and callback to
 * SharedConfirmationDialog; getGwtWidget casts getDelegate() to ClientWidget and returns its GWT
 * widget, so that delegate must implement ClientWidget.
 */
package com.cydevia.alm.client.widget.composite;

import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.client.widget.ClientWidget;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.composite.SharedConfirmationDialog;

import org.jetbrains.annotations.NotNull;

public class ClientConfirmationDialog extends SharedConfirmationDialog implements ClientWidget {

    public ClientConfirmationDialog(UiContext context, String message, Runnable callback) {
        super(context, message, callback);
    }

    @Override
    @NotNull
    public Widget getGwtWidget() {
        return ((ClientWidget) getDelegate()).getGwtWidget();
    }

}
