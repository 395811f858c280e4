/*
 * Wraps a GWT HTMLPanel built from the given HTML string and lets shared code add child widgets to
 * it or remove them, passing each child's GWT widget to the panel.
 */
package com.cydevia.alm.client.widget.composite;

import com.google.gwt.user.client.ui.HTMLPanel;
import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.client.widget.AbstractClientWidget;
import com.cydevia.alm.client.widget.ClientWidget;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedHtmlPanel;

import org.jetbrains.annotations.NotNull;

public class ClientHtmlPanel extends AbstractClientWidget<SharedHtmlPanel> implements SharedHtmlPanel,
        ClientWidget<SharedHtmlPanel> {

    @NotNull
    private final HTMLPanel widget;

    public ClientHtmlPanel(@NotNull String html) {
        widget = new HTMLPanel(html.toString());
    }

    @Override
    @NotNull
    public Widget getGwtWidget() {
        return widget;
    }

    @Override
    @NotNull
    public SharedHtmlPanel add(@NotNull SharedWidget<?> child) {
        // HTMLPanel.add appends the child to the panel's root element, not to an element chosen by
        // id.
        widget.add(getGwtWidget(child));
        return this;
    }

    @Override
    public void remove(@NotNull SharedWidget<?> child) {
        // Uses the same GWT widget lookup as add; HTMLPanel.remove returns false when the child is
        // not in the panel, and that result is ignored here.
        widget.remove(getGwtWidget(child));
    }
}
