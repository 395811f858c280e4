/*
 * Adapts a GWT CheckBox to the SharedCheckbox interface, passing enabled state, value and click
 * handling straight to the wrapped widget. Click events are wrapped in ClientEvent before they
 * reach the shared handler. setLabel sets the text and then styles the label element that GWT
 * renders inside the checkbox.
 */
package com.cydevia.alm.client.widget.button;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NodeList;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.client.ClientEvent;
import com.cydevia.alm.client.widget.AbstractClientWidget;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.widget.button.SharedCheckbox;

import org.jetbrains.annotations.NotNull;

public class ClientCheckbox extends AbstractClientWidget<SharedCheckbox> implements SharedCheckbox {

    @NotNull
    private final CheckBox widget;

    public ClientCheckbox() {
        super();
        this.widget = new CheckBox();
    }

    @Override
    @NotNull
    public SharedCheckbox setEnabled(final boolean value) {
        this.widget.setEnabled(value);
        return this;
    }

    @Override
    public boolean isEnabled() {
        return this.widget.isEnabled();
    }

    @Override
    @NotNull
    public Widget getGwtWidget() {
        return this.widget;
    }

    @Override
    public boolean getValue() {
        return this.widget.getValue();
    }

    @Override
    @NotNull
    public SharedCheckbox setValue(final boolean value) {
        // This calls GWT's one-argument setValue, which does not fire value-change events.
        this.widget.setValue(Boolean.valueOf(value));
        return this;
    }

    @Override
    @NotNull
    public SharedCheckbox addClickHandler(@NotNull final SharedEventHandler clickHandler) {
        this.widget.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(final ClickEvent event) {
                clickHandler.handle(new ClientEvent(event));
            }
        });
        return this;
    }

    @Override
    @NotNull public SharedCheckbox setLabel(@NotNull final String text) {
        this.widget.setText(text);

        final NodeList<Element> labels = this.widget.getElement().getElementsByTagName("label");


        // The class is applied only when exactly one label element is found; with none or several,
        // nothing is styled. setClassName replaces any classes the label already had, and the
        // lookup repeats on every call.
        if (labels != null && labels.getLength() == 1) {
            Element labelElement = labels.getItem(0);
            labelElement.setClassName("cydevia-checkBox-label");
        }

        return this;
    }

}
