/*
 * Places one shared widget inside a simple panel obtained from the UiContext factory. The
 * wrapper's GWT widget is the one attached to the page, while setStyleName styles the inner
 * widget.
 */
package com.cydevia.alm.client.widget.composite;

import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.client.widget.AbstractClientWidget;
import com.cydevia.alm.client.widget.ClientWidget;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedSection;

import org.jetbrains.annotations.NotNull;

public class ClientSection extends AbstractClientWidget<SharedSection> implements SharedSection, ClientWidget<SharedSection> {

    private SharedWidget<?> widget;
    @NotNull
    private ClientSimplePanel wrapper;
    @NotNull
    private UiContext context;

    public ClientSection(@NotNull UiContext context) {
        this.context = context;
        // The factory result is cast to ClientSimplePanel, so the context must produce the client
        // implementation.
        wrapper = (ClientSimplePanel) this.context.create().composite().simplePanel();
    }

    @Override
    @NotNull
    public SharedSection setWidget(@NotNull SharedWidget<?> widget) {
        this.widget = widget;
        this.wrapper.setContent(widget);
        return this;
    }

    @Override
    @NotNull
    public SharedSection setStyleName(@NotNull String style) {
        // Changes the primary style of the widget given to setWidget, not the style of the
        // wrapper.
        this.widget.setStylePrimaryName(style);
        return this;
    }

    @NotNull
    @Override
    public Widget getGwtWidget() {
        return wrapper.getGwtWidget();
    }

}
