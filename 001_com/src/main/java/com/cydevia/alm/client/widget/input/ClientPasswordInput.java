/*
 * Password variant of ClientInput that wraps a paste-aware password box. Its only extra behaviour
 * is in setAutocompleteOff: on Chrome and Firefox the field stays a plain text field while empty
 * and becomes a password field once it holds text. Key, change and value-change handlers keep the
 * type in step with the content.
 */
package com.cydevia.alm.client.widget.input;

import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.PasswordTextBox;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContextFactory;
import com.cydevia.alm.shared.api.utils.html.BrowserType;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.input.SharedInput;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClientPasswordInput extends ClientInput {

    /**
     * Uses the same paste routing as the plain box, so pastes also fire a deferred value change.
     */
    private static final class PasswordTextBoxExt extends PasswordTextBox {
        public PasswordTextBoxExt() {
            sinkEvents(Event.ONPASTE);
        }

        @Override
        public void onBrowserEvent(final Event event) {
            super.onBrowserEvent(event);
            ClientPasswordInput.handleBrowserEvent(this, event);
        }
    }

    public ClientPasswordInput() {
        super(new PasswordTextBoxExt());
    }

    @Override
    @NotNull
    public SharedInput setAutocompleteOff() {
        super.setAutocompleteOff();
        final BrowserType browserType = UiContextFactory.getInstance().browserType();
        if (browserType.isChrome() || browserType.isFF()) {
            // The field starts as a text field; the checker below switches it to password once
            // there is content.
            this.setType("text");
            final Runnable typeChecker = new Runnable() {
                @Override
                public void run() {
                    // Empty text calls for type text and anything else for password; for example,
                    // typing "a" turns the field to password, and deleting it turns it back to
                    // text.
                    final String wantedType = ClientPasswordInput.this.getValue().isEmpty() ? "text" : "password";
                    if (!ClientPasswordInput.this.hasType(wantedType)) {
                        ClientPasswordInput.this.setType(wantedType);
                        // After a type switch, the caret is set to the end of the text with an
                        // empty selection.
                        ClientPasswordInput.this.widget.setSelectionRange(ClientPasswordInput.this.getValue()
                                .length(), 0);
                    }
                }
            };

            this.addKeyDownHandler(new SharedEventHandler() {
                @Override
                public void handle(@Nullable final SharedEvent event) {
                    // While the field is still plain text, characters are painted white, so the
                    // first typed key is not readable before key-up switches the type.
                    if (!ClientPasswordInput.this.hasType("password")) {
                        ClientPasswordInput.this.setColor(false);
                    }
                }
            });
            this.addKeyUpHandler(new SharedEventHandler() {
                @Override
                public void handle(@Nullable final SharedEvent event) {
                    // Key-up settles the type first and then restores black text.
                    typeChecker.run();
                    ClientPasswordInput.this.setColor(true);
                }
            });
            // Value and change events also rerun the checker, which covers text that arrives by
            // paste or by other non-key input.
            this.widget.addValueChangeHandler(new ValueChangeHandler<String>() {
                @Override
                public void onValueChange(final ValueChangeEvent<String> event) {
                    typeChecker.run();
                }
            });
            this.widget.addChangeHandler(new ChangeHandler() {
                @Override
                public void onChange(final ChangeEvent event) {
                    typeChecker.run();
                }
            });
        }
        return this;
    }

    private boolean hasType(@NotNull final String type) {
        return type.equals(this.widget.getElement().getAttribute("type"));
    }

    private void setType(@NotNull final String type) {
        if (!this.hasType(type)) {
            this.widget.getElement().setAttribute("type", type);
        }
    }

    private void setColor(final boolean visible) {
        final String color = visible ? "black" : "white";
        // This replaces the whole inline style attribute, not just the colour.
        this.widget.getElement().setAttribute("style", new StringBuilder().append("color: ").append(color).append(";")
                .toString());
    }

}
