/*
 * Client-side button panel whose layout and buttons are managed by SharedButtonPanel; getGwtWidget
 * casts getDelegate() to ClientWidget and returns its GWT widget, so the delegate must implement
 * ClientWidget.
 */
package com.cydevia.alm.client.widget.composite;

import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.client.widget.ClientWidget;
import com.cydevia.alm.shared.widget.SharedWidgetFactory;
import com.cydevia.alm.shared.widget.composite.SharedButtonPanel;

import org.jetbrains.annotations.NotNull;

public class ClientButtonPanel extends SharedButtonPanel implements ClientWidget<SharedButtonPanel> {

    public ClientButtonPanel(SharedWidgetFactory sharedWidgetFactory) {
        super(sharedWidgetFactory);
    }

    @Override
    @NotNull
    public Widget getGwtWidget() {
        return ((ClientWidget) this.getDelegate()).getGwtWidget();
    }

}
