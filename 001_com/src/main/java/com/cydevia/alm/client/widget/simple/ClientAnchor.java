/*
 * Implements the shared anchor contract over one GWT Anchor created in the constructor, so every
 * setter and getter reads or writes that widget directly and keeps no state of its own. Setters
 * return this so calls can be chained, as ClientSimpleWidgetFactory does with setHref.
 */
package com.cydevia.alm.client.widget.simple;

import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.client.widget.AbstractClientWidget;
import com.cydevia.alm.client.widget.ClientWidget;
import com.cydevia.alm.shared.widget.simple.SharedAnchor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClientAnchor extends AbstractClientWidget<SharedAnchor> implements SharedAnchor, ClientWidget<SharedAnchor> {

    /**
     * Assigned once in the constructor and never replaced; getGwtWidget hands out this same
     * instance.
     */
    private Anchor widget;

    public ClientAnchor() {
        widget = new Anchor();
    }

    @Override
    @NotNull
    public Widget getGwtWidget() {
        return widget;
    }

    @Override
    @NotNull
    public SharedAnchor setHref(@Nullable String href) {
        widget.setHref(href);
        return this;
    }

    @Override
    @Nullable
    public String getHref() {
        return widget.getHref();
    }

    @Override
    @NotNull
    public SharedAnchor setTarget(@Nullable String target) {
        widget.setTarget(target);
        return this;
    }

    @Override
    @Nullable
    public String getTarget() {
        return widget.getTarget();
    }

    @Override
    @NotNull
    public SharedAnchor setText(@Nullable String text) {
        widget.setText(text);
        return this;
    }

    @Override
    @Nullable
    public String getText() {
        return widget.getText();
    }

    @Override
    @NotNull
    public SharedAnchor setHtml(@Nullable String html) {
        // The string becomes the anchor's inner HTML and is interpreted as markup, unlike setText;
        // getText afterwards returns the rendered text.
        widget.setHTML(html);
        return this;
    }
}
