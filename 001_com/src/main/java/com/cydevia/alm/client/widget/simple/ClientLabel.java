/*
 * Wraps a GWT Label behind the shared label contract, choosing at construction between a default
 * block label and one built on a span element for inline use. Later calls change the text or
 * colour of that same widget and return this.
 */
package com.cydevia.alm.client.widget.simple;

import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.client.widget.AbstractClientWidget;
import com.cydevia.alm.client.widget.ClientWidget;
import com.cydevia.alm.shared.widget.simple.SharedLabel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClientLabel extends AbstractClientWidget<SharedLabel> implements SharedLabel, ClientWidget<SharedLabel> {

    private final Label widget;

    /**
     * Label's element constructor is protected, so this subclass exists to pass a span element to
     * it.
     */
    private static class MyLabel extends Label {
        public MyLabel(Element element) {
            super(element);
        }
    }

    public ClientLabel(@Nullable String label, boolean inline) {
        if (inline) {
            widget = new MyLabel(Document.get().createSpanElement());
            // The element constructor takes no text, so the text is set separately.
            widget.setText(label);
        } else {
            widget = new Label(label);
        }
    }

    @Override
    @NotNull
    public Widget getGwtWidget() {
        return widget;
    }

    @Override
    @NotNull
    public SharedLabel setLabel(@NotNull String label) {
        widget.setText(label);
        return this;
    }

    @Override
    @NotNull
    public SharedLabel setColor(String color) {
        widget.getElement().getStyle().setColor(color);
        return this;
    }

}
