/*
 * Adapts a GWT RadioButton to the shared radio button interface, forwarding value, label, enabled
 * state and style to it and returning this for chaining. Buttons built with the same group id
 * belong to one browser radio group.
 */
package com.cydevia.alm.client.widget.input;

import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.user.client.ui.RadioButton;
import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.client.widget.AbstractClientWidget;
import com.cydevia.alm.client.widget.ClientWidget;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.widget.input.SharedRadioButton;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClientRadioButton extends AbstractClientWidget<SharedRadioButton> implements SharedRadioButton, ClientWidget<SharedRadioButton> {

    @NotNull
    private final RadioButton widget;

    /**
     * The group id becomes the input's name, so buttons that share it are mutually exclusive.
     */
    public ClientRadioButton(@NotNull final String groupId) {
        this.widget = new RadioButton(groupId);
    }

    @NotNull
    @Override
    public Widget getGwtWidget() {
        return this.widget;
    }

    @NotNull
    @Override
    public SharedRadioButton setValue(final boolean value) {
        // Passing true fires a ValueChangeEvent when the value actually changes, so programmatic
        // selection also reaches value-change handlers, including a group's style updater.
        this.widget.setValue(value, true);
        return this;
    }

    @Override
    public boolean getValue() {
        return this.widget.getValue();
    }

    @NotNull
    @Override
    public SharedRadioButton setText(final @Nullable String text) {
        this.widget.setText(text);
        return this;
    }

    @NotNull
    @Override
    public SharedRadioButton addValueChangeHandler(final @NotNull SharedEventHandler handler) {
        this.widget.addValueChangeHandler(new ValueChangeHandler<Boolean>() {
            @Override
            public void onValueChange(final ValueChangeEvent<Boolean> event) {
                // The shared handler gets null instead of an event.
                handler.handle(null);
            }
        });
        return this;
    }

    @NotNull
    @Override
    public SharedRadioButton setEnabled(final boolean value) {
        this.widget.setEnabled(value);
        return this;
    }

    @Override
    public boolean isEnabled() {
        return this.widget.isEnabled();
    }

    @NotNull
    @Override
    public SharedRadioButton setHtml(@NotNull final String html) {
        this.widget.setHTML(html);
        return this;
    }

    @NotNull
    @Override
    public SharedRadioButton styleNormal() {
        // Sets the primary style name, replacing the current one, so the group's "selected"
        // dependent style becomes cydevia-RadioButton-selected.
        this.setStylePrimaryName("cydevia-RadioButton");
        return this;
    }
}
