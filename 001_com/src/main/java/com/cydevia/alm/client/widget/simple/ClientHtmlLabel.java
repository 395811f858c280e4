/*
 * Wraps a GWT HTML widget, or its InlineHTML subclass when inline is true, behind the shared
 * HTML-label contract. The choice is fixed at construction; afterwards setLabel, setHtmlLabel and
 * setColor all act on that one widget and return this for chaining.
 */
package com.cydevia.alm.client.widget.simple;

import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.InlineHTML;
import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.client.widget.AbstractClientWidget;
import com.cydevia.alm.client.widget.ClientWidget;
import com.cydevia.alm.shared.widget.simple.SharedHtmlLabel;
import com.cydevia.alm.shared.widget.simple.SharedLabel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClientHtmlLabel extends AbstractClientWidget<SharedLabel> implements SharedHtmlLabel, ClientWidget<SharedLabel> {

    @NotNull
    private final HTML widget;

    public ClientHtmlLabel(@Nullable String htmlLabel, boolean inline) {
        // InlineHTML renders as a span and HTML as a div, so inline labels flow within surrounding
        // text.
        if (inline) {
            widget = new InlineHTML(htmlLabel);
        } else {
            widget = new HTML(htmlLabel);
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
        // Sets plain text, so markup in label shows literally; setHtmlLabel interprets it instead.
        widget.setText(label);
        return this;
    }

    @Override
    @NotNull
    public SharedHtmlLabel setHtmlLabel(@NotNull String htmlLabel) {
        widget.setHTML(htmlLabel);
        return this;
    }

    @Override
    @NotNull
    public SharedLabel setColor(String color) {
        widget.getElement().getStyle().setColor(color);
        return this;
    }

}
